/**
 * Dialog texts. taskNames[id][0] is the name of task id that the quest toasts show ("接受任务:"
 * and "完成任务:"). There is one row per entry of the task-state array (Game.itemHints, 50
 * entries). The names are placeholders, "任务" followed by the id.
 */
public final class Dialog {

	public static final String[][] taskNames = new String[50][1];

	static {
		for( int i = 0; i < taskNames.length; i++ ) {
			taskNames[i][0] = "任务" + i;
		}
	}

}
