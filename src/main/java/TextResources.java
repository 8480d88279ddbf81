/**
 * Holds the fixed Chinese dialog-button and main-menu strings as Unicode escapes in public arrays.
 * The static block only builds local arrays, which go out of scope when it finishes.
 */
public final class TextResources {

	public static final String[] softKeys = { "\u786e\u5b9a", "\u8fd4\u56de" }; //确定, 返回
	/**
	 * The two spaces inside the two-character labels are part of the literals.
	 */
	public static final String[] mainMenuItems = {
		"\u65b0\u6e38\u620f", //新游戏
		"\u7ee7\u7eed\u6e38\u620f", //继续游戏
		"\u5e2e  \u52a9", //帮  助
		"\u5173  \u4e8e", //关  于
		"\u9000  \u51fa" }; //退  出

	// text tables that are built but never used
	static {
		String[] none = { "" };
		String[] riskWarn = { "jjjjjjjjj|jj" };
		String[] specialName = {
			"\u91d1\u514b\u62c9\u673a" //金克拉机
			+ "\u8bfb\u5361" //读卡
			+ "\u6770\u514b\u4f26\u6566" //杰克伦敦
			+ "\u5b89\u9759\u7684" //安静的
			+ "\u5361\u62c9\u5065\u5eb7\u7684" //卡拉健康的
			+ "\u7acb\u6cd5\u8ddd\u79bb" //立法距离
			+ "\uff0c"
			+ "\u6234\u5047" //戴假
			+ "\u53d1\u5feb\u4e50\u673a" //发快乐机
			+ "\u8bfb\u5361" //读卡
			+ "\u9f99\u5377" //龙卷
			+ "\u98ce", //风
			"" };
		String[][] playerLabels = {
			{ "\u540d\u79f0", "\u4ef7\u683c", "\u6570\u91cf" }, //名称, 价格, 数量
			{ "\u540d\u79f0", //名称
			  "\u719f\u7ec3\u5ea6", //熟练度
			  "\u6d88\u8017MP" } //消耗MP
		};
	}

}
