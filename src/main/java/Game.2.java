/*
 * Keeps the game's shared state in the static fields of one full-screen canvas class and fills
 * them once, in the static initializer, when the class is first loaded. It builds a 180-slot actor
 * table with the player in slot 0, sizes the scratch arrays for effects, sorting and animation,
 * and sets the screen-corner tables. It also stores the prompt strings, the story passages and the
 * hint lines. Several array sizes are read from fields assigned just before them, so the order of
 * assignments in the initializer matters. Every field is static, so all users of the class share
 * one copy.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Extends the Nokia FullCanvas, which covers the whole display, and implements Runnable so that an
 * instance can be driven by a thread.
 */
public final class Game extends FullCanvas implements Runnable {
   public static Player hero2;
   public static int[] actorValues;
   public static int[] prevLinks;
   public static int[] indices;
   /**
    * Shared actor table. actorValues, prevLinks and indices are created with the same length of
    * 180, so one index addresses the same slot in all four arrays.
    */
   public static Actor[] actors;
   public static boolean ready;
   public static boolean hasStarted;
   public static int gridY;
   public static int frameDelay;
   public static final int[] frameSizes;
   public static boolean fading;
   public static String noSaveText;
   public static String deleteSaveWarning;
   private static Image[] digitImages;
   public static int animFrame;
   public static int focusX;
   public static int focusY;
   public static short[] hitBoxes;
   public static int hitCount;
   public static int activeSeq;
   public static short[] sortKeys;
   public static int[] activeTiles;
   public static int[] lineBuffer;
   public static int lastKey;
   public static final int[] clipXs;
   public static final int[] clipYs;
   public static final int[] darkColors;
   public static final int[] accentColors;
   public static boolean fadeUp;
   public static final int[] fadeX;
   public static final int[] fadeY;
   private static int[] effectStates;
   public static int[] dirtyFlags;
   public static int loopCount;
   private static int[] effectXs;
   private static int[] effectYs;
   private static int[] effectTimers2;
   private static int[] effectTypes;
   private static byte[] effectAlphas;
   private static boolean snowInitialized;
   private static boolean musicMuted;
   public static boolean effectActive;
   public static int dialogTimer;
   public static int attackRange;
   public static int healDelay;
   public static int rainCount;
   public static int clockA;
   public static int clockB;
   public static boolean dialogVisible;
   public static int[][] grid2;
   public static int dialogCountdown;
   public static boolean isTrading;
   public static int lineCount;
   private static final byte[][] bitWidths;
   private static final byte[][] glyphsB;
   public static short[] frameSeq;
   public static short[] frameDelay2;
   public static short[] counterValues;
   private static final int[] colors;
   private static final Font[] fonts;
   private static Hashtable cache;
   public static long[] timestamps;
   public static int lastTimeIndex;
   public static int scrollRange;
   public static boolean[] flags;
   public static final String[] sceneTexts;
   public static final String[] hints;


  static {
    // The Player made here is discarded, and only the one held in hero2 becomes slot 0.
    new Player();
    actors = new Actor[180];
    actorValues = new int[180];
    prevLinks = new int[180];
    indices = new int[180];
    // slot 0 is reserved for the player, the rest are filled with other actors
    for (int slot = 1; slot < actors.length; slot++) {
      actors[slot] = new Npc();
    }
    // hero2 is replaced only while it is still null, so a Player already stored there when this
    // line runs is kept and put in slot 0.
    if (hero2 == null) {
      hero2 = new Player();
    }
    // Slot 0 is written after the loop, and the loop starts at 1, so the Npc fill never overwrites
    // the player.
    actors[0] = hero2;
    ready = true;
    hasStarted = true;
    gridY = 220;
    frameDelay = 12;
    frameSizes = new int[]{256, 512, 256, 512};
    fading = false;
    noSaveText = "没有存档。";
    deleteSaveWarning = "新游戏将删除存档!";
    digitImages = new Image[3];
    animFrame = 0;
    // 120 and 160 are half of the 240 by 320 extents in fadeX and fadeY, so the focus starts at
    // the centre of that area.
    focusX = 120;
    focusY = 160;
    hitBoxes = new short[4];
    hitCount = 20;
    int[] transformCodes = {0, 6, 3, 5, 2, 1, 7, 4};
    int[] transformAngles = {0, 90, 180, 270, 8192, 16384, 8282, 8462};
    // activeSeq, lastKey, dialogCountdown and lastTimeIndex all start at -1, a value no array
    // index can take.
    activeSeq = -1;
    sortKeys = new short[4000];
    activeTiles = new int[37];
    lineBuffer = new int[30];
    lastKey = -1;
    // clipXs and clipYs pair up as the corners (0,0), (239,0), (239,319) and (0,319), the
    // inclusive edges of a 240 by 320 area. fadeX and fadeY below give the same corners with the
    // exclusive edges 240 and 320.
    clipXs = new int[]{0, 239, 239, 0};
    clipYs = new int[]{0, 0, 319, 319};
    // These pair up the same way, as (1,1), (238,1), (238,318) and (1,318), one pixel inside the
    // clipXs and clipYs corners.
    darkColors = new int[]{1, 238, 238, 1};
    accentColors = new int[]{1, 1, 318, 318};
    fadeUp = true;
    fadeX = new int[]{0, 240, 240, 0};
    fadeY = new int[]{0, 0, 320, 320};
    effectStates = new int[19];
    dirtyFlags = new int[14];
    // loopCount must be set before the five effect arrays below, because each is sized from it and
    // so holds 120 entries. Assigning loopCount later does not resize them.
    loopCount = 120;
    effectXs = new int[loopCount];
    effectYs = new int[loopCount];
    effectTimers2 = new int[loopCount];
    effectTypes = new int[loopCount];
    effectAlphas = new byte[loopCount];
    snowInitialized = false;
    musicMuted = false;
    effectActive = true;
    dialogTimer = 10;
    attackRange = 3;
    healDelay = 20;
    rainCount = 30;
    clockA = 1;
    clockB = 4;
    dialogVisible = false;
    // grid2 takes its row count from clockB, so it is 4 by 9 only because clockB was set to 4 two
    // lines above.
    grid2 = new int[clockB][9];
    new Vector(1);
    dialogCountdown = -1;
    isTrading = false;
    lineCount = 0;
    // Rows in bitWidths (12 rows) and glyphsB (27 rows) differ in length, so the length of any row
    // has to be read from that row itself.
    bitWidths = new byte[][]{{0}, {0}, {0}, {0}, {0}, {2, 1, 2}, {2, 1, 2}, {2, 1, 2}, {2, 1, 2}, {2}, {1, 1}, {1, 1}};
    glyphsB = new byte[][]{{2, 1, 1}, {2, 2, 2, 1}, {1, 2, 2, 1}, {2, 2, 2, 1}, {2}, {2, 1}, {2, 2, 1}, {1, 2, 2}, {1, 2, 2}, {1, 2, 2}, {1, 2, 1, 2, 2}, {2, 2, 1, 2}, {2, 2, 1}, {2, 1}, {1}, {2, 1, 2}, {2, 1, 2}, {1}, {1}, {1}, {2, 2}, {2, 2, 2}, {1, 2}, {2, 2, 2}, {2}, {2, 2}, {2}};
    frameSeq = new short[100];
    frameDelay2 = new short[50];
    counterValues = new short[50];
    // Only the first four entries differ from each other, since indices 4 through 13 all hold
    // 16777215.
    colors = new int[]{0, 255, 65280, 16711680, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215};
    // The array gets whatever Fonts.primary, secondary and tertiary hold at this moment, and it is
    // not refreshed if those fields change later.
    fonts = new Font[]{Fonts.primary, Fonts.secondary, Fonts.tertiary};
    int[] fontIds = {0, 1, 2};
    int[] styleIds = {0, 1, 2};
    int[] sizeIds = {0, 1, 2};
    String[] resourcePrefixes = {"/N", "/C", "/F", "/A", "/S", "/B", "/R"};
    cache = new Hashtable();
    timestamps = new long[10];
    lastTimeIndex = -1;
    scrollRange = 300;
    flags = new boolean[10];
    // Short entries, such as the chapter headings, contain '&' separators, while the long entries
    // are prose passages.
    sceneTexts = new String[]{
    "       盗墓不是请客吃饭，不是做文章, 不是绘画绣花,不能那样雅致,那样从容不迫,文质彬彬, 那样温良恭俭让，盗墓是一门技术，一门进行破坏的技术。古代贵族们建造坟墓的时候，一定是想方设法的防止被盗，在墓中设置种种机关暗器，消息埋伏，有巨石、流沙、毒箭、毒虫、陷坑等等数不胜数。不过在现代，比起如何挖开古墓更困难的是寻找古墓，有这么极少数的一些人掌握秘术，可以通过解读山川河流的脉象，用看风水的本领找墓穴，我就是属于这一类。我祖父留下来的一本残书《十六字阴阳风水秘术》，书中所述，多半都是解读墓葬的风水格局之类的独门秘术……", 
    "第一章&内蒙历险&", 
    "在我十八岁的时候，我选择了去内蒙插队，跟我一样的还有我一哥们儿王凯旋，他比平常人白一些，胖一些，所以外号叫胖子，坐火车离开家的时候，我随身只带了那本《十六字阴阳风水秘术》，我想带在身上，等到想家的时候拿出来看看也好。&我们这一拨知青总共有六个人，四男两女，插队去的地方叫岗岗营子，周围全是绵延起伏的山脉，和一望无际的原始森林……", 
    "救回田晓萌后，在岗岗营子又生活了半年，我的知青生活就宣告结束了。带着对牛心山上壮丽的“九龙罩玉莲”风水格局的迷思，踏上了新的路途……", 
    "第二章&雪山惊魂&", 
    "69年我参军离开了内蒙，被调往了青藏高原昆仑山口的工程兵部队。当时的情况是全国的部队都在挖洞搞人防建设，各种洞，防空的，弹药储备的，战略隐蔽的等等，我所在的班向南经过“不冻泉”进入茫茫昆仑山的最深处，我们的任务是去寻找适合施工的隐蔽地点。", 
    "三天后，我在军区医院的病床上躺着，军区的参谋长握着我的手亲切慰问：‘小胡同志，你们这次表现的很勇敢，我代表军委向你表示慰问，希望你早日康复，在革命道路上再立新功啊。怎么样？现在感觉还好吗？’我回答说：‘谢谢首长关心，我还………还还……还……’想说还好，可是一想起那些永远离我而去的战友们，指导员、班长，这个‘好’字憋在了胸口，始终是说不出来……", 
    "第三章&摸金校尉&", 
    "七二年中国的战略部署，重新进行了大规模调整，昆仑山里的工程被停了下来，我们都又编回了野战军的战斗序列，隶属于兰州军区。日复一日，年复一年的训练，出操，演习，学习，讲评。军营的生活，不仅单调，而且艰苦。战争爆发了，1979年2月17日凌晨，17个师的二十二万解放军全线出击，一直打到谅山，3月4日中国宣布撤军。拿着一纸复员令，我回到了北京。在北京遇见10年没见的胖子，大概是最让我高兴的事情。潘家园一个叫大金牙的商人希望我们给他提供冥器，最后我和胖子决定，做定挖墓倒斗的活了。现在是八十年代，不是都提倡奉献吗？现在也该轮到那些剥削劳动人民的王公贵族们奉献奉献了。", 
    "和胖子合计过之后，连夜就去买了火车票。我当年离开那里的时候还不满十八岁，十几年没回去了，一想到又能见到多年不见的乡亲们，我们俩都有点激动。", 
    "第四章&古墓凶煞&", 
    "两天两夜的路程在充满期待的心情中显得有些漫长，路途上我回忆着关于山村里的种种传说。黑风口的那条野人沟，以前不叫野人沟，叫做“死人沟”，再往前更古老的时候，也不叫死人沟，是叫做“捧月沟”。历来是大金国贵族的墓地，后来蒙古大军在黑风口大破金兵主力，尸积如山，蒙古人把死者都扔进了沟里，整条山谷都快被填满了，所以当地人就称这里是“死人沟”，再后来有人在这条山谷附近看见了野人，传来传去，死人沟的名字就被野人沟代替了……不觉到了站，下了火车坐了一天的拖拉机，然后再进山走了一天一夜的山路后，那个熟悉的小山村出现在我的眼前。", 
    "击退了地懒后反而招引来更多的草原大地懒。我们一路逃跑回到了墓中，一山不容二虎，红毛尸煞和草原大地懒杀得是两败俱伤，我们也就乘机逃回到村中。这次探险最大的收获，就是回去后让全村百姓花了一个月时间，把整个地下基地的各种物质搬了个精光。回到北京后，大金牙告诉我们，有一位考古教授长期研究西域文化，希望亲自带队去沙漠，针对楼兰遗迹，做一次现场评估。他们需要找一位懂风水观星之术的能人来探查遗迹古墓之类的所在。考虑到那美国人出的价可相当高，并且可以去沙漠里瞧瞧，到底有没有什么大墓，就当踩趟盘子，日后行动也好有个参考。", 
    "第五章&精绝古城&", 
    "在新疆的大沙漠中，时隔几千年，以前的绿洲和城市都变成了茫茫沙海，山脉河流都已经消失不见了，我们如果想找到那些古丝绸之路上的陵墓，依靠天星风水之术，是最简洁有效的途径。在大金牙的引见下，我们在塔克拉玛干的沙漠集镇中找到了陈教授和他的考古队。", 
    "和精绝女王缠斗了半天才发现，真正的元凶是墓中的尸香魔芋。它的神经毒素影响了我们，女王根本就是个幻觉。铲除了毒树，整个古城却开始坍塌了。我们玩命的一路狂跑出来，又在沙漠中挣扎穿行了10多天，终于回到了人世之中。陈教授由于受到太大的刺激，导致了精神崩溃。那是一场噩梦一样的经历，探险该停下一段时间了，我暗喃。可是不知道什么时候开始，我后背上却长出了一个斗大的红色淤痕，样子一天比一天清晰，显然是一个眼球的模样。也许我的冒险，还远远没有结束……"};
    // Thirteen gameplay tips, one per entry, each a single line with no '&' separator.
    hints = new String[]{
            "装备上镶嵌的宝石越多，作用越强",
            "枪械武器在装弹时期无法攻击",
            "肉类的恢复效果不能叠加",
            "每种药品或肉类只能同时携带九个",
            "地图中绿色的区域表示村庄",
            "地图中蓝色的区域表示保存点",
            "地图中红色的区域表示敌人头目地点",
            "星键切换显示敌人名称和血槽",
            "注意保存游戏进度",
            "打击钱币能使其面值增大",
            "药水可以给同伴使用",
            "多探索游戏场景，会有意外的收获",
            "提高幸运可以增加敌人掉落道具的几率"
    };
  }
}
