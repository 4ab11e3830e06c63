/*
 * Runs a two-tank artillery game on a 176×208 full-screen canvas, together with the menus, forms
 * and online lobby screens around it. gameState chooses what paint draws, and paint, requested
 * about every 100 ms by the run loop, also advances the battle: props, debris, tank movement,
 * clouds, shell flight, explosions, power charging and, in solo play, the computer's turn. Key
 * presses set movement, barrel speed and charging. Releasing the fire key shoots through fireShot
 * and, online, also queues the move on connection. onServerMessage parses each response string and
 * dispatches on its cmd value to handlers that update seats, turn, wind and the opponent's move,
 * which updateAim then replays frame by frame. The login and the sound and vibration choices
 * persist in two record stores.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import tank.TankMIDlet;

/**
 * As a FullCanvas it receives raw key codes, including the negative ones for arrows and soft keys.
 * It also listens to the commands of the Lists and Forms built in its constructor.
 */
public final class TankGameCanvas extends FullCanvas implements CommandListener, Runnable {
    /**
     * Incremented once per pass of run and never reset. The logo timing, the title blink, the
     * hourglass frames and the server polling intervals are all derived from it.
     */
    private int frameCount;
    /**
     * Screen and mode switch read by paint, keyPressed and run: 0 logos, 1 title, 2 solo battle, 4
     * menu screens, 5 online waiting room, 6 online battle, 7 lobby, 9 solo result, 11 online
     * result.
     */
    private int gameState;
    /**
     * Index into tanks of the side whose turn it is. updateShell moves it to the other side when a
     * shot ends. Online, onGameStarted and onBattle may also take it from the server's token.
     */
    private int currentTank;
    private String userName;
    private String password;
    private int tableNum;
    /**
     * The local player's seat, 0 or 1. It is chosen at random in solo play and given by the server
     * online. Keys act on the battle only while it equals currentTank; the other seat is driven by
     * the AI or by replayed moves.
     */
    private int playerPos;
    /**
     * Table name taken from the lobby entry or the server reply, shown on the waiting screen.
     */
    private String tableName = "";

    //地图名称
    private String[] mapNames = { "高原", "雪山", "草地", "城市" };
    /**
     * Index 0..3 into mapNames, the map icons and TerrainMap.treeSpots. It is set from the setup
     * form in solo play and from the server's mapindex online.
     */
    private int mapIndex;
    /**
     * Index into tankImages; both tanks are drawn with the same image.
     */
    private int tankType;

    // ai 相关
    private int windSpeed;
    /**
     * Wind of the opponent's last shot, decoded in onBattle from the packed proptype number.
     * updateShell uses it for shots fired by the seat that is not playerPos, while windSpeed
     * drives the local player's shots and the clouds.
     */
    private int opponentWind;
    /**
     * Chosen when aiTimer reaches 15. The AI walks posX one pixel per frame toward it unless the
     * terrain step ahead is too high.
     */
    private int aiTargetX;    // 目标位置 X 坐标
    /**
     * The AI turns its barrel one degree per frame toward this, after it has stopped moving.
     */
    private int aiTargetAngle;    // 目标角度
    /**
     * Power must exceed this before the AI fires. Since power stops at 130, the AI fires only when
     * this is below 130.
     */
    private int aiFirePower;    // 发射能量
    /**
     * Frames counted on the AI's turn while nothing is moving; reset to 0 when the AI fires.
     */
    private int aiTimer;    // AI 计时
    private boolean aiStopped = false;    // AI 停止
    /**
     * Set by a keyPressed that passed the turn checks and cleared at the start of the next
     * keyReleased. A release therefore acts only after an accepted press, and only once.
     */
    private boolean controlActive = false;    // 操作激活
    /**
     * Set in drawTanks when a tank's health drops to 0 in solo play. drawDashes turns it into
     * state 9 once all debris has left the screen, so the result screen waits for the wreck
     * animation.
     */
    private boolean soloBattleOver = false;    // 单机战斗结束
    /**
     * The online counterpart; drawDashes turns it into state 11 after the debris is gone.
     */
    private boolean onlineBattleOver = false;    // 联网战斗结束
    /**
     * While false, updateProps may spawn a prop. The first spawn attempt sets it true, so at most
     * one prop appears per turn, and updateShell clears it when the turn passes.
     */
    private boolean newTurn = false;    // 新回合
    private boolean shotPromptShown = false;    // 已提示开始射击
    private long startTime;
    /**
     * Start of the current online turn, set when the battle starts and whenever a battle message
     * arrives. After 60 s on the local turn, run queues a move with power 0 to give up the turn.
     */
    private long turnStartTime;
    /**
     * Time this client last queued its own battle move. For 6 s afterwards, onGameStarted and
     * onBattle ignore the server's token, so the turn keeps the value updateShell gave it.
     */
    private long lastRequestTime = 0L;

    /**
     * Grows by 5 per painted frame while charging and below 128. Charging from 0 therefore tops
     * out at 130, and from the online start value of 1 at 131.
     */
    private int power;    // 能量
    /**
     * Target x, angle and power of the opponent's move from the last battle message. updateAim
     * moves the current tank toward them one step per frame before firing.
     */
    private int bottleTankX;
    private int bottleTankAngle;
    private int bottleTankPower;
    /**
     * Index 0 holds the sound choice and index 1 the vibration choice, each as the selected index
     * of its two-item list, where 0 is 开启. Sound plays only while index 0 is 0, which is also the
     * value in the zeroed array. Stored as record 1 of the settingValue store.
     */
    private byte[] settingBytes = new byte[2];

    private Hashtable alertButtons = new Hashtable(2);    //对话框中的确认和取消按钮,键字符串"ok"或"cancel",值为对应的Displayable.
    /**
     * Opened and closed inside each method that uses it; no open handle is kept between calls.
     */
    private RecordStore userStore;    //用户数据库

    /**
     * Seat-indexed arrays for the online waiting room, filled by onWaitingForPlayers: names, total
     * scores, ready flags and online flags. An empty name leaves that seat's row blank.
     */
    private String[] playerNames = { "", "" };
    private int[] playerScores = new int[2];
    private boolean[] playerReady = new boolean[2];
    private boolean[] playerOnline = new boolean[2];
    /**
     * Read by drawPowerBar. It is cleared when a shot is fired by the player, the AI or updateAim.
     */
    private boolean charging;    // 蓄力
    /**
     * True from onBattle until updateAim has replayed the opponent's move. Meanwhile run calls
     * updateAim instead of its turn timer, and onWaitingForPlayers and onGameStarted wait for it
     * to clear.
     */
    private boolean replayingMove = false;

    /**
     * Five reusable cloud slots; inactive slots may respawn at random while there is wind.
     */
    private Sprite[] clouds = new Sprite[5];
    /**
     * The one shell in flight. No new shot can start while it is active, since key handling and
     * the AI both check shell.active.
     */
    private Sprite shell;
    /**
     * Four prop slots. A slot's index also fixes the horizontal band where it spawns, and it is
     * sent to the opponent as propindex.
     */
    private Sprite[] props = new Sprite[4];
    /**
     * The four debris fragments spawned where a tank dies; each follows its own path in
     * drawDashes.
     */
    private ShotState[] dashes = new ShotState[4];
    /**
     * Two entries: seat 0 starts at x 20 on the left, seat 1 at x 150 on the right. Recreated for
     * each battle by resetBattle or handleGameSetup.
     */
    private Bullet[] tanks;
    /**
     * A single explosion slot; its angle field serves as the count of frames left to draw.
     */
    private TankState[] explosions = new TankState[1];
    /**
     * Reused as the rising text overlay: seat holds x, tableNum holds y, name holds the text,
     * roomId counts the frames shown, and ready says whether it is visible.
     */
    private RoomInfo floatText = new RoomInfo();

    /**
     * Stays null until a battle is set up. Battle states 2 and 6 and the tree and ground tests all
     * read its columnHeights and fillGrid.
     */
    private TerrainMap mapData = null;

    private Command selectCommand;
    private Command enterCommand;
    private Command backCommand;
    private Command enterBattleCommand;
    private Command newBattleCommand;
    private Command onlinePlayersCommand;
    private Command top10Command;
    private Command detailCommand;
    private Command sendMsgCommand;
    private Command sendCommand;
    private Command replyCommand;
    private Command okCommand;
    private Command cancelCommand;

    private List mainMenu;
    private List settingsMenu;
    private List voiceSetting;
    private List vibrationSetting;
    private List onlineMenu;
    private List roomList = new List("游戏大厅", Choice.IMPLICIT);
    private List top10List;
    private List onlineUserList;

    private Form helpForm;
    private Form aboutForm;
    private Form loginForm;
    private Form guestLoginForm;
    private Form registerForm;
    private Form newBattleForm;
    private Form alertForm;
    private Form messageForm;
    private Form readMessageForm;
    private Form gameSetupForm;
    private Form confirmForm;
    private Form top10Form;
    private Form userInfoForm;


    private ChoiceGroup tankChoice;
    private ChoiceGroup opponentChoice;
    private ChoiceGroup mapChoice;
    private ChoiceGroup battleTankChoice;
    private ChoiceGroup battleMapChoice;

    private TextField loginNameField;
    private TextField registerNameField;
    private TextField guestNameField;
    private TextField loginPasswordField;
    private TextField registerPasswordField;
    private TextField battleNameField;
    private TextField targetNameField;
    private TextField messageContentField;

    private Display display;
    private Displayable previousDisplayable;

    /**
     * Every server request is built by CommandBuilder and queued here, with this canvas passed
     * along.
     */
    private RequestSender connection;
    private Random random;

    private Image logoImage;
    private Image mboxImage;
    private Image subjectImage;
    private Image[] tankImages = new Image[2];
    private Image cloudImage;
    private Image blast1Image;    // 爆炸效果1
    private Image blast2Image;    // 爆炸效果2
    private Image[] propImages = new Image[2];
    private Image[] hourglassImages = new Image[4];
    private Image dashImage;
    private Image helpImage;
    private Image settingImage;
    private Image openImage;
    private Image closeImage;
    private Image aboutImage;
    private Image quitImage;
    private Image p1Image;
    private Image p2Image;
    private Image[] tankIcons = new Image[2];
    private Image waitingImage;
    private Image alarm0Image;
    private Image alarm1Image;
    /**
     * Map icons, indexed like mapNames and mapIndex.
     */
    private Image[] caizhiImages = new Image[4];
    /**
     * Indexed by whole degrees 0..90, rising from 0 to 100. sinDeg and cosDeg fold every angle
     * from 0 to 180 onto it.
     */
    public static final int[] SIN_TABLE = {
            0, 1, 3, 5, 6, 8, 10, 12, 13, 15, 17, 19, 20, 22, 24, 25, 27, 29, 30, 32, 34, 35, 37, 39,
            40, 42, 43, 45, 46, 48, 49, 51, 52, 54, 55, 57, 58, 60, 61, 62, 64, 65, 66, 68, 69, 70, 71,
            73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 89, 90, 91, 92, 92, 93,
            93, 94, 95, 95, 96, 96, 97, 97, 97, 98, 98, 98, 99, 99, 99, 99, 99, 99, 99, 99, 100};

    /**
     * Builds each screen, command and image once, loads the stored login and settings, and starts
     * the frame thread. Later code switches between the built screens with display.setCurrent.
     */
    public TankGameCanvas(MIDlet midlet) {
        display = Display.getDisplay(midlet);
        MessageAlert.setDisplay(display);

        // 从数据库中获得用户名和密码。
        try {
            // Record 1 holds two UTF strings, name then password. A fresh store has no record,
            // and both fields stay null.
            userStore = RecordStore.openRecordStore("user", true);
            if ((userStore != null) && (userStore.getNumRecords() > 0))
                deserializeUser(userStore.getRecord(1));
            userStore.closeRecordStore();
        } catch (Exception e) {
        }

        // Shared source for the solo seat, prop positions and types, wind, cloud spawns and the
        // AI's aim.
        random = new Random();

        //command区域
        selectCommand = new Command("选择", Command.OK, 1);
        enterCommand = new Command("进入", Command.OK, 1);
        backCommand = new Command("返回", Command.BACK, 1);
        enterBattleCommand = new Command("进入战场", Command.OK, 1);
        newBattleCommand = new Command("新建战场", Command.OK, 1);
        onlinePlayersCommand = new Command("在线玩家", Command.OK, 1);
        top10Command = new Command("排行榜", Command.OK, 1);
        detailCommand = new Command("详细信息", Command.OK, 1);
        sendMsgCommand = new Command("发送信息", Command.OK, 1);
        sendCommand = new Command("发送", Command.OK, 1);
        replyCommand = new Command("回复", Command.OK, 1);
        okCommand = new Command("确定", Command.OK, 1);
        cancelCommand = new Command("取消", Command.BACK, 1);

        //图片区域
        try {
            // A missing image only prints a trace, and every image after it in this block stays
            // null.
            tankImages[0] = Image.createImage("/tank1.png");
            tankImages[1] = Image.createImage("/tank2.png");
            cloudImage = Image.createImage("/cloud.png");
            blast1Image = Image.createImage("/blast1.png");
            blast2Image = Image.createImage("/blast2.png");
            propImages[0] = Image.createImage("/double.png");
            propImages[1] = Image.createImage("/repair.png");

            dashImage = Image.createImage("/dash.png");
            helpImage = Image.createImage("/help.png");
            openImage = Image.createImage("/open.png");
            closeImage = Image.createImage("/close.png");
            settingImage = Image.createImage("/setting.png");
            tankIcons[0] = Image.createImage("/tank1_c.png");
            tankIcons[1] = Image.createImage("/tank2_c.png");

            aboutImage = Image.createImage("/about.png");
            quitImage = Image.createImage("/quit.png");
            p1Image = Image.createImage("/p1.png");
            p2Image = Image.createImage("/p2.png");
            waitingImage = Image.createImage("/waiting.png");
            alarm0Image = Image.createImage("/alarm0.png");
            alarm1Image = Image.createImage("/alarm1.png");
            // Files hourglass1..hourglass4 fill indices 0..3.
            for (int i = 0; i < 4; i++)
                hourglassImages[i] = Image.createImage("/hourglass" + (i + 1) + ".png");
            for (int i = 0; i < 4; i++)
                caizhiImages[i] = Image.createImage("/caizhi" + i + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Entries are appended in the order handleMainMenu's switch expects; inserting one shifts
        // every later case.
        mainMenu = new List("主菜单", Choice.IMPLICIT);
        mainMenu.append("单机模式", p1Image);
        mainMenu.append("在线对战", p2Image);
        mainMenu.append("设置", settingImage);
        mainMenu.append("帮助", helpImage);
        mainMenu.append("关于", aboutImage);
        mainMenu.append("退出", quitImage);
        mainMenu.addCommand(selectCommand);
        mainMenu.addCommand(backCommand);
        mainMenu.setCommandListener(this);
        // The entry order matches the cases in handleSettingsMenu.
        settingsMenu = new List("设置", Choice.IMPLICIT);
        settingsMenu.append("声音设置", settingImage);
        settingsMenu.append("振动设置", settingImage);
        settingsMenu.addCommand(selectCommand);
        settingsMenu.addCommand(backCommand);
        settingsMenu.setCommandListener(this);
        roomList = new List("游戏大厅", Choice.IMPLICIT);
        roomList.addCommand(backCommand);
        roomList.addCommand(enterBattleCommand);
        roomList.addCommand(newBattleCommand);
        roomList.addCommand(onlinePlayersCommand);
        roomList.addCommand(top10Command);
        roomList.setCommandListener(this);
        // The list index is stored as-is in settingBytes, so 开启 must stay at index 0 for the sound
        // checks to mean on.
        voiceSetting = new List("设置", Choice.IMPLICIT);
        voiceSetting.append("开启", openImage);
        voiceSetting.append("关闭", closeImage);
        voiceSetting.addCommand(selectCommand);
        voiceSetting.addCommand(backCommand);
        voiceSetting.setCommandListener(this);
        vibrationSetting = new List("设置", Choice.IMPLICIT);
        vibrationSetting.append("开启", openImage);
        vibrationSetting.append("关闭", closeImage);
        vibrationSetting.addCommand(selectCommand);
        vibrationSetting.addCommand(backCommand);
        vibrationSetting.setCommandListener(this);
        // The order matches handleOnlineMenu: member login, guest login, registration.
        onlineMenu = new List("在线对战", Choice.IMPLICIT);
        onlineMenu.append("会员登录", tankIcons[0]);
        onlineMenu.append("过客登录", tankIcons[1]);
        onlineMenu.append("注册新用户", blast2Image);
        onlineMenu.addCommand(backCommand);
        onlineMenu.addCommand(enterCommand);
        onlineMenu.setCommandListener(this);
        // handleTop10 sends the selected index as the ranking type.
        top10List = new List("排行榜", Choice.IMPLICIT);
        top10List.append("积分TOP10", blast2Image);
        top10List.setCommandListener(this);
        top10List.addCommand(enterCommand);
        top10List.addCommand(backCommand);
        onlineUserList = new List("在线用户", Choice.IMPLICIT);
        onlineUserList.addCommand(backCommand);
        onlineUserList.addCommand(sendMsgCommand);
        onlineUserList.addCommand(detailCommand);
        onlineUserList.setCommandListener(this);

        // Reached from the main menu. commandAction routes any command on this form, as on the
        // about form, straight back to mainMenu.
        helpForm = new Form("帮助");
        helpForm.append("  公元2072年，在经历了一张核战之后的地球上，环境极度恶劣，人类开始大规模移民到火星和火星的卫星上。\n  公元2089年火星，宇宙海盗基翁利用手中大量新型的坦克出现在火卫三的上空，开始对火卫三上的地球移民进行疯狂进攻。\n  你，一位自由火星同盟的战士，带领正义战士驾驶的坦克去抵抗来自入侵者的攻击。\n");
        helpForm.append("  4、6键或者左、右方向键移动坦克\n" + "2、8键或者上、下方向键改变坦克炮口的角度\n" + "5键进行攻击蓄力\n" + "放开5键发炮弹。\n" + " 联网对战时请使用“移动梦网”连接或cmwap接入点进行联网。在应用设置选项里将联网请求设置为只询问一次。");
        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);

        aboutForm = new Form("关于");
        aboutForm.append("示例运营方\n客服电话\n000-00000000\n客服信箱\nservice@mail.example\n公司网址\nwww.operator.example\n内容提供\n示例开发方\nwww.developer.example");
        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(this);

        confirmForm = new Form("提示");
        confirmForm.addCommand(okCommand);
        confirmForm.addCommand(cancelCommand);
        confirmForm.setCommandListener(this);

        // Names and passwords are limited to 6 characters; the guest, registration and table name
        // fields have the same limit.
        loginNameField = new TextField("用户名", null, 6, TextField.ANY);
        loginPasswordField = new TextField("密码", null, 6, TextField.PASSWORD);
        loginForm = new Form("登录");
        loginForm.append(loginNameField);
        loginForm.append(loginPasswordField);
        loginForm.addCommand(backCommand);
        loginForm.addCommand(enterCommand);
        loginForm.setCommandListener(this);

        // The guest field starts with a preset name, so a guest can log in without typing.
        guestNameField = new TextField("用户名", "过客1", 6, TextField.ANY);
        guestLoginForm = new Form("匿名登录");
        guestLoginForm.append(guestNameField);
        guestLoginForm.addCommand(backCommand);
        guestLoginForm.addCommand(enterCommand);
        guestLoginForm.setCommandListener(this);

        registerNameField = new TextField("用户名", null, 6, TextField.ANY);
        registerPasswordField = new TextField("密码", null, 6, TextField.PASSWORD);
        registerForm = new Form("注册");
        registerForm.append(registerNameField);
        registerForm.append(registerPasswordField);
        registerForm.addCommand(backCommand);
        registerForm.addCommand(enterCommand);
        registerForm.setCommandListener(this);

        // The order of these names gives tankType, the index into tankImages and tankIcons.
        String tankItems[] = {"猛犸", "闪龙"};
        battleTankChoice = new ChoiceGroup("选择坦克", Choice.EXCLUSIVE, tankItems, tankIcons);
        String[] players = {"新兵", "士兵", "精兵"};
        // The map choices list mapNames in order, so the selected index is directly a mapIndex.
        battleMapChoice = new ChoiceGroup("选择地图", Choice.EXCLUSIVE, mapNames, caizhiImages);

        newBattleForm = new Form("新建战场");
        battleNameField = new TextField("战场名", null, 6, TextField.ANY);
        newBattleForm.append(battleNameField);
        newBattleForm.append(battleTankChoice);
        newBattleForm.append(battleMapChoice);
        newBattleForm.addCommand(backCommand);
        newBattleForm.addCommand(enterCommand);
        newBattleForm.setCommandListener(this);

        alertForm = new Form("提示");
        alertForm.addCommand(backCommand);
        alertForm.setCommandListener(this);

        messageForm = new Form("发送信息");
        targetNameField = new TextField("发给:", null, 6, TextField.ANY);
        messageContentField = new TextField("内容:", null, 50, TextField.ANY);
        messageForm.append(targetNameField);
        messageForm.append(messageContentField);
        messageForm.addCommand(backCommand);
        messageForm.addCommand(sendCommand);
        messageForm.setCommandListener(this);

        readMessageForm = new Form("读取信息");
        readMessageForm.addCommand(backCommand);
        readMessageForm.addCommand(replyCommand);
        readMessageForm.setCommandListener(this);

        // Only the tank and map choices are appended to the solo setup form.
        gameSetupForm = new Form("游戏设置");
        tankChoice = new ChoiceGroup("选择坦克", Choice.EXCLUSIVE, tankItems, tankIcons);
        gameSetupForm.append(tankChoice);
        opponentChoice = new ChoiceGroup("选择对手", Choice.EXCLUSIVE, players, null);
        mapChoice = new ChoiceGroup("选择地图", Choice.EXCLUSIVE, mapNames, caizhiImages);
        gameSetupForm.append(mapChoice);
        gameSetupForm.addCommand(backCommand);
        gameSetupForm.addCommand(enterBattleCommand);
        gameSetupForm.setCommandListener(this);

        top10Form = new Form("排行榜");
        top10Form.addCommand(backCommand);
        top10Form.setCommandListener(this);

        userInfoForm = new Form("详细资料");
        userInfoForm.addCommand(backCommand);
        userInfoForm.setCommandListener(this);

        // One sender for the whole game, with the server address fixed here.
        connection = new RequestSender("http://game.example/TankServer/ServletPortal");

        // From here run shows this canvas and drives the frames, while the rest of the constructor
        // finishes.
        new Thread(this).start();

        // settingBytes must be loaded before the check below, or the opening sound would follow
        // the zeroed default.
        loadSettings();
        new SoundManager();
        if (settingBytes[0] == 0) {
            SoundManager.playSound(0, 5);
        }

        try {
            String str = "放到we";

            byte[] byteArray = str.getBytes("ISO-8859-1");

            System.out.println(new String(byteArray, "ISO-8859-1"));


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by updateAiTank to hold the AI's turn until the debris animation has finished.
     */
    private boolean hasActiveDash() {
        for (int i = 0; i < dashes.length; i++)
            if (dashes[i].active) return true;
        return false;
    }

    /**
     * Prepares an online battle. Unlike handleGameSetup, it keeps mapIndex and playerPos as set by
     * the server handlers and leaves the tank heights for drawTanks to snap onto the ground.
     */
    private void resetBattle() {
        currentTank = 0;
        aiTimer = 0;
        power = 0;
        charging = false;

        // A fresh TerrainMap restores the craters and broken tree cells left by the previous
        // battle.
        mapData = TerrainMap.create(mapIndex);
        for (int i = 0; i < 5; i++) {
            clouds[i] = new Sprite(32, 13);
        }

        shell = new Sprite(5, 5);
        for (int i = 0; i < props.length; i++) {
            props[i] = new Sprite(16, 16);
        }
        for (int i = 0; i < 1; i++) {
            explosions[i] = new TankState();
        }
        for (int i = 0; i < 4; i++) {
            dashes[i] = new ShotState();
        }
        tanks = new Bullet[2];
        tanks[0] = new Bullet(20, 50, 20, 14, 45);
        tanks[1] = new Bullet(150, 50, 20, 14, 135);
    }

    /**
     * Covers 0..180 degrees and is negative above 90 through the mirror 180−d. Example:
     * cosDeg(135) = −cosDeg(45) = −sinDeg(45) = −70, and cosDeg(0) = sinDeg(90) = 100. Angles
     * outside 0..180 would index outside the table.
     */
    public static final int cosDeg(int degrees) {
        if (degrees > 90)
            return -cosDeg(180 - degrees);
        return sinDeg(90 - degrees);
    }

    /**
     * Angles above 90 mirror to 180−d, so sinDeg(135) = sinDeg(45) = 70. The result is never
     * negative for 0..180.
     */
    public static final int sinDeg(int degrees) {
        if (degrees > 90)
            return sinDeg(180 - degrees);
        return SIN_TABLE[degrees];
    }

    /**
     * Draws the current gameState and, in both battle states, advances the game by one frame. Game
     * logic therefore runs only when run repaints the shown canvas. Any exception is printed and
     * the rest of the frame is dropped.
     */
    public final void paint(Graphics g) {
        try {
            // Each frame starts from a white screen; states without a case below show only this.
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());

            // States 4 and 7 have no case; they are set while a List or Form is shown instead of
            // the canvas.
            switch (gameState) {
                case 0:
                    // Frames 0..14 show the first logo and 15..29 the second, about 1.5 s each at
                    // the run loop's 100 ms pace. Both are loaded on first use and released at
                    // frame 30.
                    if (frameCount < 15) {
                        if (logoImage == null) {
                            try {
                                logoImage = Image.createImage("/logoMonternet.png");
                                mboxImage = Image.createImage("/mboxlogo.png");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (frameCount < 30) {
                        g.drawImage(mboxImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        // The frame that switches to state 1 draws only the white fill; the title
                        // image appears on the next paint.
                        gameState = 1;
                        if (logoImage != null) {
                            logoImage = null;
                            mboxImage = null;
                            System.gc();
                        }
                        try {
                            subjectImage = Image.createImage("/subject.png");
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 1:
                    g.drawImage(subjectImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    g.setColor(0x0000ff);
                    // The prompt shows on frames whose remainder by 8 is 5, 6 or 7, a blink of 3
                    // frames in 8.
                    if (frameCount % 8 > 4) {
                        g.drawString("按任意键开始", getWidth() / 2, getHeight() / 2 + 8, Graphics.BASELINE | Graphics.HCENTER);
                    }
                    break;
                // The order matters. Props and tanks move before the shell is stepped, so
                // collisions use this frame's positions, and the AI acts last, after all motion
                // has settled. updateProps here also spawns new props, unlike drawProps online.
                case 2:
                    mapData.draw(g, mapIndex);
                    updateProps(g);
                    drawDashes(g);
                    drawTanks(g);
                    drawClouds(g);
                    updateShell(g);
                    drawExplosions(g);
                    drawPowerBar(g);
                    g.setColor(0xffffff);
                    // The HUD shows the angle and score of whichever tank is on turn, not of the
                    // local player.
                    g.drawString("角度:" + tanks[currentTank].angle, 0, 188, Graphics.LEFT | Graphics.TOP);
                    g.drawString("得分:" + tanks[currentTank].score, 120, 188, Graphics.LEFT | Graphics.TOP);
                    // The labels swap with the randomly chosen seat; seat 0 is the tank on the
                    // left.
                    if (playerPos == 0) {
                        g.drawString("玩家", 1, 20, Graphics.LEFT | Graphics.TOP);
                        g.drawString("敌人", 145, 20, Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawString("敌人", 1, 20, Graphics.LEFT | Graphics.TOP);
                        g.drawString("玩家", 145, 20, Graphics.LEFT | Graphics.TOP);
                    }
                    drawFloatText(g);
                    // updateAiTank returns at once on the local player's turn, so it is called
                    // every frame but only acts for the computer.
                    updateAiTank();
                    break;
                case 5:
                    drawRoomWaiting(g);
                    break;
                // Online battle. Props come only from keyReleased and onBattle, so drawProps draws
                // and drops them without spawning, and drawHourglass takes the AI's place while
                // the opponent's move is awaited.
                case 6:
                    mapData.draw(g, mapIndex);
                    drawDashes(g);
                    drawTanks(g);
                    drawProps(g);
                    drawClouds(g);
                    updateShell(g);
                    drawExplosions(g);
                    drawPowerBar(g);
                    g.setColor(0xffffff);
                    g.drawString("角度:" + tanks[currentTank].angle, 0, 188, Graphics.LEFT | Graphics.TOP);
                    g.drawString("得分:" + tanks[currentTank].score, 120, 188, Graphics.LEFT | Graphics.TOP);
                    g.drawString(playerNames[0], 3, 20, Graphics.LEFT | Graphics.TOP);
                    g.drawString(playerNames[1], 173, 20, Graphics.RIGHT | Graphics.TOP);
                    if (currentTank == 0)
                        g.drawString(">>>", 88, 10, Graphics.BASELINE | Graphics.HCENTER);
                    else
                        g.drawString("<<<", 88, 10, Graphics.BASELINE | Graphics.HCENTER);
                    drawFloatText(g);
                    drawHourglass(g);
                    break;
                // The solo result screen. drawDashes switches here once the losing tank's debris
                // is gone, and any key returns to the main menu.
                case 9:
                    g.setColor(0x3c7fee);
                    g.fillRect(0, 0, 176, 208);
                    g.setColor(0xffffff);
                    g.drawString("战斗结束", 88, 40, Graphics.HCENTER | Graphics.BASELINE);
                    g.drawString("本场得分", 88, 70, Graphics.HCENTER | Graphics.BASELINE);
                    // Rows list the player first, so the tank scores are swapped when the local
                    // seat is 1.
                    if (playerPos == 0) {
                        g.drawString("玩家  " + tanks[0].score, 60, 90, Graphics.LEFT | Graphics.TOP);
                        g.drawString("敌人  " + tanks[1].score, 60, 110, Graphics.LEFT | Graphics.TOP);
                    } else if (playerPos == 1) {
                        g.drawString("玩家  " + tanks[1].score, 60, 90, Graphics.LEFT | Graphics.TOP);
                        g.drawString("敌人  " + tanks[0].score, 60, 110, Graphics.LEFT | Graphics.TOP);
                    }
                    g.drawString("按任意键返回", 88, 165, Graphics.HCENTER | Graphics.BASELINE);
                    break;
                // The online result uses the waiting-room names in seat order; any key goes back
                // to the waiting room in state 5.
                case 11:
                    g.setColor(0x3c7fee);
                    g.fillRect(0, 0, 176, 208);
                    g.setColor(0xffffff);
                    g.drawString("战斗结束", 88, 40, Graphics.HCENTER | Graphics.BASELINE);
                    g.drawString("本场得分", 88, 70, Graphics.HCENTER | Graphics.BASELINE);
                    g.drawString(playerNames[0] + "  " + tanks[0].score, 60, 90, Graphics.LEFT | Graphics.TOP);
                    g.drawString(playerNames[1] + "  " + tanks[1].score, 60, 110, Graphics.LEFT | Graphics.TOP);
                    g.drawString("按任意键返回", 88, 165, Graphics.HCENTER | Graphics.BASELINE);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs per frame for each living tank. It draws the tank with its barrel and health bar, turns
     * the barrel, handles death, applies horizontal movement with screen, tree and prop blocking,
     * snaps the tank onto the ground and shows the shoot prompt. A dead tank is marked not alive,
     * so its death is processed once.
     */
    private void drawTanks(Graphics g) {
        for (int i = 0; i < tanks.length; i++)
            if (tanks[i].alive) {
                g.drawImage(tankImages[tankType], tanks[i].posX, tanks[i].posY,
                        Graphics.LEFT | Graphics.TOP);
                if (tanks[i].angleSpeed != 0) {
                    // The angle changes by angleSpeed each frame but stays between the tank's
                    // minAngle and maxAngle.
                    if ((tanks[i].angleSpeed > 0) && (tanks[i].angle + tanks[i].angleSpeed <= tanks[i].maxAngle))
                        tanks[i].angle += tanks[i].angleSpeed;
                    if ((tanks[i].angleSpeed < 0) && (tanks[i].angle + tanks[i].angleSpeed >= tanks[i].minAngle))
                        tanks[i].angle += tanks[i].angleSpeed;
                }
                // The barrel runs from the top centre of the tank to getCenterX/getCenterY, the
                // point fireShot and updateShell launch the shell from.
                g.setColor(0x000000);
                g.drawLine(tanks[i].posX + tanks[i].width / 2, tanks[i].posY,
                        tanks[i].getCenterX(), tanks[i].getCenterY());
                g.setColor(0x000000);
                g.fillRect(tanks[i].posX, tanks[i].posY + tanks[i].height, tanks[i].width, 5);
                // 500 is full health and draws a green bar. Lower health draws a red bar scaled to
                // the tank width minus 2. Example: width 20 and health 250 give 18·250/500 = 9 px.
                if (tanks[i].health == 500) {
                    g.setColor(0x00ff00);
                    g.fillRect(tanks[i].posX + 1, tanks[i].posY + tanks[i].height + 1, tanks[i].width - 2, 3);
                } else if (tanks[i].health > 0) {
                    g.setColor(0xff0000);
                    g.fillRect(tanks[i].posX + 1, tanks[i].posY + tanks[i].height + 1,
                            (tanks[i].width - 2) * tanks[i].health / 500, 3);
                } else if (tanks[i].health <= 0) {
                    // Debris starts at the bottom centre of the wreck. The battle-over flags only
                    // take effect in drawDashes, after the fragments have left the screen.
                    tanks[i].alive = false;
                    spawnDashes(tanks[i].posX + tanks[i].width / 2, tanks[i].posY + tanks[i].height);
                    if (gameState == 2) {
                        soloBattleOver = true;
                    } else if (gameState == 6) {
                        onlineBattleOver = true;
                        // Both seats' battle scores are added to the totals read in the waiting
                        // room and sent with the table number and seat. A failed enqueue only
                        // prints a trace.
                        try {
                            playerScores[0] += tanks[0].score;
                            playerScores[1] += tanks[1].score;
                            connection.enqueue(CommandBuilder.getInstance().buildUpdateScore(userName, password, tableNum, playerPos, playerScores[0], playerScores[1]), this, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A step that would cross the left edge or the 176-px right edge cancels the
                // motion instead of clamping it.
                if ((tanks[i].posX + tanks[i].velocityX < 0) || (tanks[i].posX + tanks[i].width + tanks[i].velocityX > 176)) {
                    tanks[i].velocityX = 0;
                } else {
                    // A rough test against each 18×27 tree block comes first. The block's 6×9 grid
                    // of 3-px cells is examined only when the rectangles meet.
                    for (int j = 0; j < TerrainMap.treeSpots[mapIndex].length; j++) {
                        if (rectsOverlap(tanks[i].posX + tanks[i].velocityX, tanks[i].posY, tanks[i].width, tanks[i].height,
                                TerrainMap.treeSpots[mapIndex][j][0], TerrainMap.treeSpots[mapIndex][j][1], 18, 27)) {
                            // Each solid cell (value 1) is tested against the tank placed on the
                            // ground at its new left column, and a hit stops the move. The break
                            // leaves only the innermost loop, which is enough because velocityX is
                            // already 0.
                            for (int k = 0; k < 6; k++)
                                for (int l = 0; l < 9; l++)
                                    if (mapData.fillGrid[j][k][l] == 1)
                                        if (rectsOverlap(tanks[i].posX + tanks[i].velocityX,
                                                mapData.columnHeights[tanks[i].posX + tanks[i].velocityX] - tanks[i].height, tanks[i].width, tanks[i].height,
                                                TerrainMap.treeSpots[mapIndex][j][0] + 3 * k,
                                                TerrainMap.treeSpots[mapIndex][j][1] + 3 * l, 3, 3)) {
                                            tanks[i].velocityX = 0;
                                            break;
                                        }
                        }
                    }
                }
                // Active props also block movement, so a tank cannot drive through a prop it has
                // not shot.
                for (int l = 0; l < props.length; l++)
                    if (props[l].active && rectsOverlap(tanks[i].posX + tanks[i].velocityX, tanks[i].posY, tanks[i].width, tanks[i].height,
                            props[l].x, props[l].y, props[l].width, props[l].height)) {
                        tanks[i].velocityX = 0;
                        break;
                    }
                tanks[i].posX += tanks[i].velocityX;
                // After every move, the tank is snapped onto the ground under its centre column,
                // less the tank's height. This also replaces the placeholder y given
                // in resetBattle.
                tanks[i].posY = mapData.columnHeights[tanks[i].posX + tanks[i].width / 2] - tanks[i].height;

                // Computed once here and used by the prompt check below.
                boolean hasActive = hasActiveProp();

                // The "start shooting" prompt appears once per turn, when no shell flies, no prop
                // is still falling and at least one prop exists. shotPromptShown is cleared when the
                // turn passes.
                if ((!shell.active) && (noPropFalling()) && (hasActive) && (!shotPromptShown)) {
                    if (gameState == 2) {
                        if (currentTank == playerPos) {
                            showFloatText(44, 88, "玩家开始射击");
                        } else {
                            showFloatText(44, 88, "敌人开始射击");

                        }
                    } else if (gameState == 6) {
                        showFloatText(44, 88, playerNames[currentTank] + "开始射击");
                    }
                    shotPromptShown = true;
                }
            }
    }

    /**
     * Moves the four debris fragments each frame. When none is active and a battle-over flag is
     * set, it switches to the matching result screen.
     */
    private void drawDashes(Graphics g) {
        boolean debrisGone = true;
        for (int i = 0; i < 4; i++) {
            if (dashes[i].active) {
                debrisGone = false;
                // Each fragment's startX counts frames, startY is drawn as x and power as y.
                g.drawImage(dashImage, dashes[i].startY, dashes[i].power, Graphics.HCENTER | Graphics.VCENTER);
                dashes[i].startX++;
                // Each fragment drifts sideways by t/20 or t/5 per frame toward its own side.
                // Vertically it moves by t²/k − t/2, rising early and falling once the square term
                // wins. Example for fragment 2 at t = 5: x grows by 1 and y changes by −2 + 1 =
                // −1. Fragment 3 has no rising term and only falls.
                switch (i) {
                    case 0:
                        dashes[i].startY = dashes[i].startY - dashes[i].startX * 1 / 20;
                        dashes[i].power = dashes[i].power - dashes[i].startX * 1 / 2 + dashes[i].startX * dashes[i].startX / 30;
                        break;
                    case 1:
                        dashes[i].startY = dashes[i].startY - dashes[i].startX * 1 / 5;
                        dashes[i].power = dashes[i].power - dashes[i].startX * 1 / 2 + dashes[i].startX * dashes[i].startX / 15;
                        break;
                    case 2:
                        dashes[i].startY = dashes[i].startY + dashes[i].startX * 1 / 5;
                        dashes[i].power = dashes[i].power - dashes[i].startX * 1 / 2 + dashes[i].startX * dashes[i].startX / 25;
                        break;
                    case 3:
                        dashes[i].startY = dashes[i].startY + dashes[i].startX * 1 / 20;
                        dashes[i].power += dashes[i].startX * dashes[i].startX / 25;
                        break;
                }
                // A fragment ends when its offset corner leaves the screen. startX is reset so a
                // later spawnDashes starts a fresh path.
                if (!inScreen(dashes[i].startY - 4, dashes[i].power - 4, 7, 8)) {
                    dashes[i].active = false;
                    dashes[i].startX = 0;
                }
            }
        }

        // debrisGone is true only after every fragment has been checked this frame, so the result
        // screen waits for the last one.
        if ((gameState == 6) && (debrisGone) && (onlineBattleOver)) {
            onlineBattleOver = false;
            gameState = 11;
        }
        if ((gameState == 2) && (debrisGone) && (soloBattleOver)) {
            soloBattleOver = false;
            gameState = 9;
        }
    }

    /**
     * Drawn and advanced only while charging. The black frame is 128 px wide from x 30, and the
     * red bar's width is power itself.
     */
    private void drawPowerBar(Graphics g) {
        if (charging) {
            if (power < 128) {
                power += 5;
            }
            g.setColor(0x000000);
            g.fillRect(30, 2, 128, 8);
            g.setColor(0xff0000);
            g.fillRect(30, 3, power, 6);
        }
    }

    /**
     * Solo prop handling. It draws and drops active props, retires those off screen, and on a new
     * turn tries to spawn one prop in the first empty slot.
     */
    private void updateProps(Graphics g) {
        for (int i = 0; i < props.length; i++) {
            if (props[i].active) {
                if (inScreen(props[i].x, props[i].y, props[i].width, props[i].height)) {
                    g.drawImage(propImages[props[i].type], props[i].x, props[i].y, Graphics.LEFT | Graphics.TOP);
                    // A prop falls 4 px a frame while its bottom is still at or above the ground
                    // under its centre, and it freezes while a shell flies. Example: ground at
                    // 150, height 16, start at y 30: it reaches 134 (bottom 150), steps once more
                    // to 138 and stops with its bottom 4 px into the ground.
                    if ((props[i].vy > 0) && (!shell.active) && (props[i].y + props[i].height <= mapData.columnHeights[props[i].x + props[i].width / 2])) {
                        props[i].y += props[i].vy;
                    }
                } else {
                    // inScreen checks only the corner, so a prop is dropped when its top-left
                    // corner leaves the screen.
                    props[i].active = false;
                }
            } else if (!newTurn) {
                // newTurn is set before the attempt. A later empty slot, in this pass or on the
                // next frames, is therefore not filled, even when this attempt finds no room.
                newTurn = true;
                boolean flag = true;
                // Offset into the slot's 18 candidate x values, so the first try is random.
                int first = randomInt(18);
                int tries = 0;
                // 道具不能落在坦克上方
                while (flag && tries < 18) {
                    flag = false;
                    // Props spawn in slot columns 30 px apart with up to 17 px of jitter. Each x of
                    // the slot is tried once, from a random one on, until one clears every tank by
                    // more than 2 px. With none clear, the slot stays empty this turn.
                    props[i].x = (30 + 30 * i) + (first + tries++) % 18;
                    for (int j1 = 0; j1 < tanks.length; j1++) {
                        if ((props[i].x + props[i].width <= tanks[j1].posX - 2) || (props[i].x >= tanks[j1].posX + tanks[j1].width + 2))
                            continue;
                        flag = true;
                    }

                }
                if (flag)
                    continue;
                // New props enter at y 30, with type 0 (double attack) or 1 (repair) chosen at
                // random.
                props[i].y = 30;
                props[i].type = randomInt(2);
                props[i].vy = 4;
                props[i].active = true;
            }
        }

    }

    /**
     * Online prop handling. It draws and drops props like updateProps but neither spawns nor
     * removes them; props appear only from keyReleased or onBattle.
     */
    private void drawProps(Graphics g) {
        for (int i = 0; i < props.length; i++) {
            if (props[i].active) {
                g.drawImage(propImages[props[i].type], props[i].x, props[i].y, Graphics.LEFT | Graphics.TOP);
                if ((props[i].vy > 0) && (!shell.active) && (props[i].y + props[i].height <= mapData.columnHeights[props[i].x + props[i].width / 2])) {
                    props[i].y += props[i].vy;
                }
            }
        }

    }

    /**
     * Clouds move by windSpeed each frame. A cloud outside the screen is retired only while there
     * is wind, so with wind 0 clouds stop where they are.
     */
    private void drawClouds(Graphics g) {
        for (int i = 0; i < 5; i++)
            if (clouds[i].active) {
                // Speed follows the current wind every frame, so a wind change turns clouds
                // already in flight.
                clouds[i].vx = windSpeed;
                if (((clouds[i].x > 176) || (clouds[i].x + clouds[i].width < 0)) && (clouds[i].vx != 0)) {
                    clouds[i].active = false;
                } else {
                    g.drawImage(cloudImage, clouds[i].x, clouds[i].y, Graphics.LEFT | Graphics.TOP);
                    clouds[i].x += clouds[i].vx;
                }
            } else if ((randomInt(80) == 2) && (windSpeed != 0)) {
                // A cloud enters from the upwind side: just left of the screen when the wind blows
                // right, at x 176 when it blows left, at a random height of 12..51. Each empty
                // slot has a 1 in 80 chance per frame.
                clouds[i].vx = windSpeed;
                if (clouds[i].vx > 0) {
                    clouds[i].x = -clouds[i].width;
                } else if (clouds[i].vx < 0) {
                    clouds[i].x = 176;
                }
                clouds[i].y = 12 + randomInt(40);
                clouds[i].active = true;
            }

    }

    /**
     * Edges that only touch do not count. Example: x1 = 0, w1 = 10 and x2 = 10 give 10 > 10, which
     * is false, so there is no overlap.
     */
    private boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return (x1 < x2 + w2) && (x1 + w1 > x2) && (y1 < y2 + h2) && (y1 + h1 > y2);
    }

    /**
     * Only the point (x, y) is tested against 0..176 × 0..208; w and h are not used.
     */
    public final boolean inScreen(int x, int y, int w, int h) {
        boolean b = true;
        if (x > 176 || x < 0 || y > 208 || y < 0)
            b = false;
        return b;
    }

    /**
     * True when no active prop still has its bottom at or above the ground under its centre. A
     * landed prop sinks a few pixels and so stops counting. Input, the AI and the shoot prompt all
     * wait on it.
     */
    private boolean noPropFalling() {
        boolean flag = true;
        for (int i = 0; i < props.length; i++) {
            if (props[i].active && props[i].y + props[i].height <= mapData.columnHeights[props[i].x + props[i].width / 2]) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * Unlike noPropFalling, this counts landed props too.
     */
    private boolean hasActiveProp() {
        for (int i = 0; i < props.length; i++)
            if (props[i].active) return true;
        return false;
    }

    /**
     * Returns 0..bound−1. bound must be positive, since 0 throws ArithmeticException.
     */
    private int randomInt(int bound) {
        // nextInt() % bound lies in −(bound−1)..bound−1, and Math.abs folds it into 0..bound−1.
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Finishes the action the accepted keyPressed started. Arrow releases stop turning or driving,
     * and releasing 5 or the centre key fires with the charged power. It acts only on the local
     * turn, with no shell in the air and no prop falling.
     */
    public final void keyReleased(int keyCode) {
        if ((gameState == 2 || gameState == 6) && (noPropFalling()) && (playerPos == currentTank) && (!shell.active) && (controlActive)) {
            // Cleared first, so a second key released while the first was held is ignored.
            controlActive = false;
            switch (keyCode) {
                // −1…−5 are the FullCanvas arrow and centre keys; each action also accepts its digit
                // key.
                case -1:
                case KEY_NUM2:
                    tanks[playerPos].angleSpeed = 0;
                    break;
                case -2:
                case KEY_NUM8:
                    tanks[playerPos].angleSpeed = 0;
                    break;
                case -3:
                case KEY_NUM4:
                    tanks[currentTank].velocityX = 0;
                    break;
                case -4:
                case KEY_NUM6:
                    tanks[playerPos].velocityX = 0;
                    break;
                case -5:
                case KEY_NUM5:
                    charging = false;
                    // fireShot launches from the barrel end, and updateShell reads the tank's
                    // angle again on each step.
                    fireShot(tanks[currentTank].getCenterX(), tanks[currentTank].getCenterY(), power);
                    // Online, firing also spawns one prop locally in the first empty slot and
                    // sends it along; props only come from this and onBattle.
                    if (gameState == 6) {
                        boolean makeProp = false;
                        int propType = 0;
                        int propX = 0;
                        int propIndex = 0;
                        for (int n = 0; n < props.length; n++) {
                            if (props[n].active)
                                continue;
                            // Online props use bands 25 px apart with up to 19 px of jitter and,
                            // unlike in updateProps, are not kept clear of the tanks.
                            props[n].x = 30 + 25 * n + randomInt(20);
                            props[n].y = 30;
                            props[n].type = randomInt(2);
                            props[n].vy = 4;
                            props[n].active = true;
                            makeProp = true;
                            propType = props[n].type;
                            propX = props[n].x;
                            propIndex = n;
                            break;
                        }

                        // The type is shifted to 1 or 2 so the leading digit is never 0. A leading
                        // 0 would vanish in Integer.parseInt, and the receiver would split the
                        // number in the wrong place. When no prop was spawned, propType goes from 0
                        // to 1 and decodes as type 0.
                        propType++;
                        // 道具类型和风速合成一个数字发送
                        String s;
                        // The minus sign carries the wind direction in front of the type digit.
                        // Example: type 1 with wind -2 gives propType = 2 and s = "-22".
                        if (windSpeed < 0) {

                            s = "-" + String.valueOf(propType) + String.valueOf(-1 * windSpeed);
                        } else {
                            s = String.valueOf(propType) + String.valueOf(windSpeed);
                        }
                        try {
                            // The move carries the tank's position, angle and power, the prop
                            // flag, the packed type and wind, and the prop's x and slot, which
                            // onBattle and updateAim use to replay it.
                            connection.enqueue(CommandBuilder.getInstance().buildBattle(userName, tableNum, currentTank, tanks[currentTank].posX, tanks[currentTank].posY,
                                    tanks[currentTank].angle, power, makeProp, Integer.parseInt(s), propX, propIndex), this, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Starts the 6-s window in which server token values are ignored.
                        lastRequestTime = System.currentTimeMillis();
                    }
                    System.out.println("token:" + currentTank);
                    // Reset so the next charge, and updateAim's replay of a later move, start from
                    // zero.
                    power = 0;
                    break;
            }
        }
    }

    /**
     * Dispatches by gameState. The title moves on to the menu, and the battle states start
     * movement, turning or charging on the local turn. The waiting room sends ready or quit, and
     * the result screens return.
     */
    public final void keyPressed(int keyCode) {
        System.out.println("keyPressed keyCode:" + keyCode);
        switch (gameState) {
            case 1:
                // frameCount is never reset, so this only blocks keys during the first frames
                // after start.
                if (frameCount > 5) {
                    gameState = 4;
                    if (logoImage != null) {
                        logoImage = null;
                        System.gc();
                    }
                    if (subjectImage != null) {
                        subjectImage = null;
                        System.gc();
                    }
                    display.setCurrent(mainMenu);
                    SoundManager.stopAll();
                }
                break;

            case 2:
                // Movement and charging need the local turn, no shell in flight and no falling
                // prop; the -6 soft key below is handled regardless.
                if ((currentTank == playerPos) && (!shell.active) && (noPropFalling())) {
                    controlActive = true;
                    switch (keyCode) {
                        // Up increases the angle for seat 0 and decreases it for seat 1, mirroring
                        // the two sides, and down does the opposite. drawTanks applies the change
                        // one degree per frame within minAngle and maxAngle.
                        case -1:
                        case KEY_NUM2:
                            if (currentTank == 0) {
                                tanks[currentTank].angleSpeed = 1;
                            } else if (currentTank == 1) {
                                tanks[currentTank].angleSpeed = -1;
                            }
                            break;
                        case -2:
                        case KEY_NUM8:
                            if (currentTank == 0) {
                                tanks[currentTank].angleSpeed = -1;
                            } else if (currentTank == 1) {
                                tanks[currentTank].angleSpeed = 1;
                            }
                            break;
                        case -3:
                        case KEY_NUM4:
                            tanks[currentTank].velocityX = -2;
                            break;
                        case -4:
                        case KEY_NUM6:
                            tanks[currentTank].velocityX = 2;
                            break;
                        // Holding the key charges power through drawPowerBar; the release fires.
                        case -5:
                        case KEY_NUM5:
                            power = 0;
                            charging = true;
                            break;
                    }

                }
                // The left soft key asks before leaving. showConfirm keeps this canvas as the
                // cancel target and mainMenu as the ok target.
                if (keyCode == -6) {
                    if (gameState == 2) {
                        showConfirm(mainMenu, "是否返回主菜单?\n返回主菜单将停止本次战斗!");
                    } else if (gameState == 6) {
                        showConfirm(mainMenu, "是否返回主菜单?\n您正在和其他玩家联网对战,返回主菜单将停止本次战斗,逃跑将被扣分!");
                    }
                }
                break;

            // In the waiting room the right soft key (-7) sends the ready request while the seat
            // is not yet ready, and the left one (-6) leaves the table; these match the labels
            // drawn in drawRoomWaiting.
            case 5:
                if (keyCode == -7) {
                    if (!playerReady[playerPos]) {
                        try {
                            connection.enqueue(CommandBuilder.getInstance().buildAgreeStart(userName, tableNum, playerPos), this, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (keyCode == -6) {
                    try {
                        connection.enqueue(CommandBuilder.getInstance().buildQuitTable(userName, tableNum, playerPos), this, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 6:
                if ((currentTank == playerPos) && (!shell.active) && (noPropFalling())) {
                    controlActive = true;
                    switch (keyCode) {
                        case -1:
                        case KEY_NUM2:
                            if (currentTank == 0) {
                                tanks[currentTank].angleSpeed = 1;
                            } else if (currentTank == 1) {
                                tanks[currentTank].angleSpeed = -1;
                            }
                            break;
                        case -2:
                        case KEY_NUM8:
                            if (currentTank == 0) {
                                tanks[currentTank].angleSpeed = -1;
                            } else if (currentTank == 1) {
                                tanks[currentTank].angleSpeed = 1;
                            }
                            break;
                        case -3:
                        case KEY_NUM4:
                            tanks[currentTank].velocityX = -2;
                            break;
                        case -4:
                        case KEY_NUM6:
                            tanks[currentTank].velocityX = 2;
                            break;
                        case -5:
                        case KEY_NUM5:
                            // Charging starts at 1, so a real shot never sends power 0, which
                            // updateAim does not fire.
                            power = 1;
                            charging = true;
                            break;
                    }
                }
                if (keyCode == -6) {
                    if (gameState == 2) {
                        showConfirm(mainMenu, "是否返回主菜单?\n返回主菜单将停止本次战斗!");
                        return;
                    } else if (gameState == 6) {
                        showConfirm(mainMenu, "是否返回主菜单?\n您正在和其他玩家联网对战,返回主菜单将停止本次战斗,逃跑将被扣分!");
                        return;
                    }
                }
                break;

            // Any key leaves a result screen: the solo one for the main menu, the online one
            // (state 11) for the waiting room, where run resumes polling.
            case 9:
                gameState = 4;
                display.setCurrent(mainMenu);
                break;

            case 11:
                gameState = 5;
                break;
        }
    }

    /**
     * The index cases follow the append order in the constructor; back returns to the title screen
     * in state 1.
     */
    private void handleMainMenu(Command c) {
        if ((c == selectCommand) || (c == List.SELECT_COMMAND)) {
            switch (mainMenu.getSelectedIndex()) {
                case 0:    //单机模式
                    display.setCurrent(gameSetupForm);
                    break;
                case 1:    //在线对战
                    display.setCurrent(onlineMenu);
                    break;
                case 2:    //设置
                    display.setCurrent(settingsMenu);
                    break;
                case 3:    //帮助
                    display.setCurrent(helpForm);
                    break;
                case 4:    //关于
                    display.setCurrent(aboutForm);
                    break;
                case 5:    //退出
                    TankMIDlet.exitApp();
                    break;
            }
        } else if (c == backCommand) {
            // keyPressed and drawRoomWaiting drop subjectImage, and paint in state 1 draws it, so
            // it is loaded again here.
            if (subjectImage == null)
                try {
                    subjectImage = Image.createImage("/subject.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            gameState = 1;
            display.setCurrent(this);
        }
    }

    /**
     * Before a setting list is shown, its current stored choice is selected.
     */
    private void handleSettingsMenu(Command c) {
        if ((c == selectCommand) || (c == List.SELECT_COMMAND)) {
            switch (settingsMenu.getSelectedIndex()) {
                case 0:    //声音设置
                    voiceSetting.setSelectedIndex(settingBytes[0], true);
                    display.setCurrent(voiceSetting);
                    break;
                case 1:    //振动设置
                    vibrationSetting.setSelectedIndex(settingBytes[1], true);
                    display.setCurrent(vibrationSetting);
                    break;
            }
        } else if (c == backCommand) {
            display.setCurrent(mainMenu);
        }
    }

    /**
     * Select stores and saves the chosen index; any other command returns without saving.
     */
    private void handleVoiceSetting(Command c) {
        if ((c == selectCommand) || (c == List.SELECT_COMMAND)) {
            settingBytes[0] = (byte) voiceSetting.getSelectedIndex();
            saveSettings();
        }
        display.setCurrent(settingsMenu);
    }

    private void handleVibrationSetting(Command c) {
        if ((c == selectCommand) || (c == List.SELECT_COMMAND)) {
            settingBytes[1] = (byte) vibrationSetting.getSelectedIndex();
            saveSettings();
        }
        display.setCurrent(settingsMenu);
    }

    private void handleOnlineMenu(Command c) {
        if ((c == enterCommand) || (c == List.SELECT_COMMAND)) {
            switch (onlineMenu.getSelectedIndex()) {
                case 0:    //会员登录
                    // Fresh from an empty record store the values are null, and they become empty
                    // fields.
                    loginNameField.setString(userName == null ? "" : userName);
                    loginPasswordField.setString(password == null ? "" : password);
                    display.setCurrent(loginForm);
                    break;
                case 1:    //过客登录
                    display.setCurrent(guestLoginForm);
                    break;
                case 2:    //注册新用户
                    display.setCurrent(registerForm);
                    break;
            }
        } else if (c == backCommand) {
            display.setCurrent(mainMenu);
        }
    }

    /**
     * The credentials are saved before the request, so they are kept even if the server refuses
     * them; onLogOn handles the answer.
     */
    private void handleLogin(Command c) {
        if (c == enterCommand) {
            userName = loginNameField.getString();
            password = loginPasswordField.getString();
            saveUser();
            showMessage("[" + userName + "]" + "登录请求已发送,请稍等.");
            try {
                connection.enqueue(CommandBuilder.getInstance().buildLogOn(userName, password), this, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (c == backCommand) {
            display.setCurrent(onlineMenu);
        }
    }

    /**
     * Registration also makes the entered name and password the current login. A successful reply
     * leaves the screen unchanged.
     */
    private void handleRegister(Command c) {
        if (c == enterCommand) {
            userName = registerNameField.getString();
            password = registerPasswordField.getString();
            saveUser();
            try {
                connection.enqueue(CommandBuilder.getInstance().buildRegister(userName, password), this, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (c == backCommand) {
            display.setCurrent(onlineMenu);
        }
    }

    /**
     * Lobby commands: enter a table, create one, list online players, view the rankings, or log
     * off and leave.
     */
    private void handleRoomList(Command c) {
        if ((c == enterBattleCommand) || (c == List.SELECT_COMMAND)) {
            if (roomList.size() > 0) {
                // Each lobby entry must contain '('; the text before the first one is sent as the
                // table name.
                String s = roomList.getString(roomList.getSelectedIndex());
                int i = s.indexOf("(");
                tableName = s.substring(0, i);
                try {
                    connection.enqueue(CommandBuilder.getInstance().buildJoin(userName, tableName), this, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                MessageAlert.showMessage("没有可用战场!");
            }
        } else if (c == backCommand) {
            // Logging off and setting state 4 also stop the lobby polling, which run does only in
            // state 7.
            try {
                connection.enqueue(CommandBuilder.getInstance().buildLogOff(userName, password), this, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            display.setCurrent(onlineMenu);
            gameState = 4;
        } else if (c == newBattleCommand) {
            display.setCurrent(newBattleForm);
        } else if (c == onlinePlayersCommand) {
            showMessage("请求已发送,请稍等.");
            try {
                connection.enqueue(CommandBuilder.getInstance().buildSeeOnlineUser(userName), this, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (c == top10Command) {
            display.setCurrent(top10List);
        }
    }

    /**
     * An empty table name is refused locally. Otherwise the name, tank index and map index are
     * sent, and onCreateTable switches to the waiting room on success.
     */
    private void handleCreateRoom(Command c) {
        if (c == enterCommand) {
            if (battleNameField.getString().length() == 0) {
                MessageAlert.showMessage("战场名字不能为空!");
                return;
            }
            try {
                connection.enqueue(CommandBuilder.getInstance().buildCreateTable(
                        userName, battleNameField.getString(), battleTankChoice.getSelectedIndex(), battleMapChoice.getSelectedIndex()), this, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (c == backCommand) {
            display.setCurrent(roomList);
        }
    }

    private void handleTop10(Command c) {
        if (c == enterCommand) {
            showMessage("请求已发送,请稍等.");
            try {
                // The selected list index is the ranking type; onTop10 shows the answer.
                connection.enqueue(CommandBuilder.getInstance().buildGetTop10(userName, top10List.getSelectedIndex()), this, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (c == backCommand) {
            display.setCurrent(roomList);
        }
    }

    /**
     * previousDisplayable was saved by showMessage, so the alert returns to the screen it covered.
     */
    private void handleAlertForm(Command c) {
        if (c == backCommand) {
            display.setCurrent(previousDisplayable);
        }
    }

    /**
     * On a non-empty list the implicit select matches the first branch and opens the message form.
     * On an empty list it falls through to the last branch and returns to the lobby.
     */
    private void handleOnlineUsers(Command c) {
        if ((c == sendMsgCommand || c == List.SELECT_COMMAND) && (onlineUserList.size() > 0)) {
            targetNameField.setString(onlineUserList.getString(onlineUserList.getSelectedIndex()));
            previousDisplayable = onlineUserList;
            display.setCurrent(messageForm);
        } else if ((c == detailCommand || c == List.SELECT_COMMAND) && (onlineUserList.size() > 0)) {
            try {
                connection.enqueue(CommandBuilder.getInstance().buildGetUserInfo(onlineUserList.getString(onlineUserList.getSelectedIndex())), this, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ((c == backCommand) || (c == List.SELECT_COMMAND)) {
            display.setCurrent(roomList);
        }
    }

    /**
     * Back always returns to the lobby, even when the form was opened as a reply from
     * readMessageForm.
     */
    private void handleSendMessage(Command c) {
        if (c == backCommand) {
            display.setCurrent(roomList);
        } else if (c == sendCommand) {
            // Messages to the logged-in name and empty content are refused before anything is
            // sent; onSendMessage reports success or failure.
            if (targetNameField.getString().equals(userName)) {
                MessageAlert.showMessage("不能发信息给自己。");
            } else if (messageContentField.getString().length() == 0) {
                MessageAlert.showMessage("信息内容不能为空。");
            } else {
                try {
                    connection.enqueue(CommandBuilder.getInstance().buildSendMsg(userName, targetNameField.getString(), messageContentField.getString()), this, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reply reuses targetNameField, which onReceiveMessage set to the sender, and clears only the
     * content.
     */
    private void handleReadMessage(Command c) {
        if (c == backCommand) {
            display.setCurrent(previousDisplayable);
        } else if (c == replyCommand) {
            messageContentField.setString("");
            display.setCurrent(messageForm);
        }
    }

    /**
     * Starts a solo battle with the chosen map and tank and a random seat for the player; back to
     * the menu sets state 4.
     */
    private void handleGameSetup(Command c) {
        if (c == backCommand) {
            gameState = 4;
            display.setCurrent(mainMenu);
        } else if (c == enterBattleCommand) {
            currentTank = 0;
            aiTimer = 0;
            power = 0;
            charging = false;
            mapIndex = mapChoice.getSelectedIndex();
            tankType = tankChoice.getSelectedIndex();
            mapData = TerrainMap.create(mapIndex);
            // The player's side is random; the AI plays the other seat.
            playerPos = randomInt(2);
            System.out.println("my position:" + playerPos);
            for (int i = 0; i < 5; i++) {
                clouds[i] = new Sprite(32, 13);
            }
            shell = new Sprite(5, 5);
            for (int i = 0; i < props.length; i++) {
                props[i] = new Sprite(16, 16);
            }
            for (int i = 0; i < 1; i++) {
                explosions[i] = new TankState();
            }
            for (int i = 0; i < 4; i++) {
                dashes[i] = new ShotState();
            }
            tanks = new Bullet[2];
            // The y values come from the terrain at columns 30 and 160, so both tanks start on the
            // ground; drawTanks then keeps them snapped each frame.
            tanks[0] = new Bullet(20, mapData.columnHeights[30] - 14, 20, 14, 45);
            tanks[1] = new Bullet(150, mapData.columnHeights[160] - 14, 20, 14, 135);
            // State 2 makes paint run the solo battle once the canvas is shown.
            gameState = 2;
            display.setCurrent(this);
        }
    }

    /**
     * ok goes to the screen given to showConfirm, cancel back to the screen it covered. Leaving an
     * online battle also quits the table and logs off.
     */
    private void handleConfirm(Command c) {
        if (c == okCommand) {
            display.setCurrent((Displayable) alertButtons.get("ok"));
            // In solo play gameState stays 2. The battle simply stops, since run paints only while
            // the canvas is shown, and handleGameSetup rebuilds it next time.
            if (gameState == 6) {
                gameState = 4;
                try {
                    connection.enqueue(CommandBuilder.getInstance().buildQuitTable(userName, tableNum, playerPos), this, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    connection.enqueue(CommandBuilder.getInstance().buildLogOff(userName, password), this, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            System.out.println("okCmd");
        } else if (c == cancelCommand) {
            display.setCurrent((Displayable) alertButtons.get("cancel"));
        }
    }

    /**
     * Guests skip saveUser, so the stored member login is kept.
     */
    private void handleGuestLogin(Command c) {
        if (c == backCommand) {
            display.setCurrent(onlineMenu);
        } else if (c == enterCommand) {
            userName = guestNameField.getString();
            password = "a";
            try {
                connection.enqueue(CommandBuilder.getInstance().buildNotMemLogon(userName, password), this, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Routes each command by the screen it came from. Help and about need no handler, since any
     * command there returns to the main menu.
     */
    public final void commandAction(Command command, Displayable d) {
        if (d.equals(mainMenu)) {
            handleMainMenu(command);
        } else if (d.equals(settingsMenu)) {
            handleSettingsMenu(command);
        } else if (d.equals(voiceSetting)) {
            handleVoiceSetting(command);
        } else if (d.equals(vibrationSetting)) {
            handleVibrationSetting(command);
        } else if (d.equals(helpForm) || d.equals(aboutForm)) {
            display.setCurrent(mainMenu);
        } else if (d.equals(onlineMenu)) {
            handleOnlineMenu(command);
        } else if (d.equals(loginForm)) {
            handleLogin(command);
        } else if (d.equals(registerForm)) {
            handleRegister(command);
        } else if (d.equals(roomList)) {
            handleRoomList(command);
        } else if (d.equals(newBattleForm)) {
            handleCreateRoom(command);
        } else if (d.equals(top10List)) {
            handleTop10(command);
        } else if (d.equals(alertForm)) {
            handleAlertForm(command);
        } else if (d.equals(onlineUserList)) {
            handleOnlineUsers(command);
        } else if (d.equals(messageForm)) {
            handleSendMessage(command);
        } else if (d.equals(readMessageForm)) {
            handleReadMessage(command);
        } else if (d.equals(gameSetupForm)) {
            handleGameSetup(command);
        } else if (d.equals(confirmForm)) {
            handleConfirm(command);
        } else if (d.equals(top10Form)) {
            if (command == backCommand) {
                display.setCurrent(top10List);
            }
        } else if (d.equals(userInfoForm)) {
            if (command == backCommand) {
                display.setCurrent(onlineUserList);
            }
        } else if (d.equals(guestLoginForm)) {
            handleGuestLogin(command);
        }
    }

    public final void showMessage(String s) {
        // Remembered so the alert's back command, routed to handleAlertForm, returns here. A second
        // message over the first keeps the screen before the first.
        if (!display.getCurrent().equals(alertForm))
            previousDisplayable = display.getCurrent();
        // The one alert form is reused; its old content is removed so only this message shows.
        while (alertForm.size() > 0)
            alertForm.delete(0);
        alertForm.append(s);
        display.setCurrent(alertForm);
    }

    /**
     * Only positions the shell and stores its power. updateShell computes the path from the
     * current tank's centre point and angle on each step.
     */
    private void fireShot(int x, int y, int shotPower) {
        if (settingBytes[0] == 0) SoundManager.playSound(1, 1);
        shell.active = true;
        // Centres the shell on the launch point.
        shell.x = x - shell.width / 2;
        shell.y = y - shell.height / 2;
        shell.power = shotPower;
    }

    /**
     * Plays the computer's solo turn, one action per frame. It waits 15 frames, picks a target,
     * walks there, turns the barrel, then fires once power passes its threshold. It does nothing
     * while a shell, debris or a falling prop is active.
     */
    private void updateAiTank() {
        if ((currentTank == playerPos) || (tanks[currentTank].maxHealth <= 0) || (shell.active) || (hasActiveDash()) || (!noPropFalling())) {
            return;
        }
        // Counts only frames that passed the checks above, so the 15-frame pause starts once
        // everything has settled.
        aiTimer++;
        // After a 15-frame pause (~1.5 s), the AI picks its target x in aiTankX−5..+4 and its
        // angle in aiTankAngle−15..+14. It fires once power exceeds aiBasePower plus 0..39.
        if (aiTimer == 15) {
            aiTargetX = (mapData.aiTankX[currentTank] - 5) + randomInt(10);
            aiTargetAngle = (mapData.aiTankAngle[currentTank] - 15) + randomInt(30);
            power = 0;
            aiFirePower = mapData.aiBasePower + randomInt(40);
            charging = true;
        }
        // From frame 16 on, each call performs at most one step below and returns.
        if ((aiStopped) || (aiTimer <= 15)) {
            return;
        }
        // A step is allowed only if the next ground column rises less than half the tank height
        // above the tank's bottom. Example with height 14: bottom at 150 and ground at 145 give −5
        // > −7, so it steps; ground at 143 gives −7, blocked, and the AI aims from where it
        // stands.
        if ((tanks[currentTank].posX > aiTargetX) && (mapData.columnHeights[tanks[currentTank].posX - 1] - (tanks[currentTank].posY + tanks[currentTank].height) > (-tanks[currentTank].height / 2))) {
            tanks[currentTank].posX--;
            return;
        } else if ((tanks[currentTank].posX < aiTargetX) && (mapData.columnHeights[tanks[currentTank].posX + tanks[currentTank].width + 1] - (tanks[currentTank].posY + tanks[currentTank].height) > (-tanks[currentTank].height / 2))) {
            tanks[currentTank].posX++;
            return;
        } else if (tanks[currentTank].angle > aiTargetAngle) {
            tanks[currentTank].angle--;
            return;
        } else if (tanks[currentTank].angle < aiTargetAngle) {
            tanks[currentTank].angle++;
            return;
        }
        // Charging began at frame 15, so power keeps rising during the walk. Example: with
        // aiFirePower 80 and a short walk it fires at 85, the first multiple of 5 above 80. After
        // a long walk it may fire at the 130 cap.
        if (power > aiFirePower) {
            charging = false;
            aiTimer = 0;
            fireShot(tanks[currentTank].getCenterX(), tanks[currentTank].getCenterY(), power);
            return;
        }
    }

    /**
     * All four fragments start at the same point with their frame counters at 0; drawDashes
     * spreads them.
     */
    private void spawnDashes(int x, int y) {
        for (int k = 0; k < 4; k++) {
            dashes[k].startX = 0;
            dashes[k].startY = x;
            dashes[k].power = y;
            dashes[k].active = true;
        }

    }

    /**
     * Starts the rising text at (x, y); drawFloatText moves it and finally hides it.
     */
    private void showFloatText(int x, int y, String text) {
        floatText.seat = x;
        floatText.tableNum = y;
        floatText.name = text;
        floatText.roomId = 0;
        floatText.ready = true;
    }

    /**
     * Each explosion lasts five frames, and a new one restarts the single slot.
     */
    private void spawnExplosion(int x, int y) {
        for (int k = 0; k < explosions.length; k++) {
            explosions[k].tankX = x;
            explosions[k].tankY = y;
            explosions[k].angle = 5;
            explosions[k].alive = true;
        }

    }

    /**
     * The text rises faster each frame, stepping by roomId/2 after the increment. From y 88 it is
     * drawn at 88, 88, 87, 86, 84 and so on, and disappears once y is 0 or less.
     */
    private void drawFloatText(Graphics g) {
        if (floatText.ready) {
            if (floatText.tableNum > 0) {
                g.setColor(0xffffff);
                g.drawString(floatText.name, floatText.seat, floatText.tableNum, Graphics.LEFT | Graphics.TOP);
                floatText.roomId++;
                floatText.tableNum -= floatText.roomId / 2;
            } else {
                floatText.roomId = 0;
                floatText.ready = false;
            }
        }
    }

    /**
     * Shown in the centre during the opponent's online turn while no shell flies. frameCount/2 % 4
     * steps through the four images, holding each for two frames.
     */
    private void drawHourglass(Graphics g) {
        if ((currentTank != playerPos) && (!shell.active))
            g.drawImage(hourglassImages[frameCount / 2 % 4], 88, 104, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws the shell and advances it two steps per frame. Each step recomputes the position from
     * the launch point, angle, power, step count and wind. It then tests, in order, for leaving
     * the screen, trees, props, tanks and ground. A hit ends the shot, and every end passes the
     * turn to the other tank.
     */
    private void updateShell(Graphics g) {
        if (shell.active) {
            g.setColor(0);
            g.fillArc(shell.x, shell.y, shell.width, shell.height, 0, 360);
            for (int i = 0; i < 2; i++) {
                // Leaving the screen ends the shot with no explosion and, unlike a hit, without a
                // new solo wind.
                if (!inScreen(shell.x, shell.y, shell.width, shell.height)) {
                    shell.active = false;
                    shell.reset();
                    shotPromptShown = false;
                    if (tanks[currentTank].propBonus != -1)
                        tanks[currentTank].propBonus = -1;
                    if (currentTank < tanks.length - 1) {
                        currentTank++;
                        newTurn = false;
                    } else {
                        currentTank = 0;
                        newTurn = false;
                    }
                    return;
                }
                // The position is a closed formula of ticks rather than an accumulated velocity.
                shell.ticks++;

                // The rise is sin·power·t/1000 minus a drop of 8t²/20. Example: angle 45 (70) and
                // power 100 put the shell at t = 10 at 70 − 40 = 30 px above the launch point. At
                // t = 18 it is at 126 − 129, 3 px below it.
                shell.y = tanks[currentTank].getCenterY() - ((sinDeg(tanks[currentTank].angle) *
                        shell.power * shell.ticks / 1000 - 8 * shell.ticks * shell.ticks / 20));

                int wind = 0;
                if (currentTank == playerPos) {
                    wind = windSpeed;
                } else {
                    wind = opponentWind;
                }

                // The horizontal part uses the cosine term plus drift of wind·t/2. Example: cos 45
                // = 70, power 100, t = 10 gives 70 px, and wind 2 adds 10 px more. The local
                // player's shots use windSpeed. The opponent's shots use opponentWind, which is the
                // wind decoded from the last battle packet.
                shell.x = ((tanks[currentTank].getCenterX() + cosDeg(tanks[currentTank].angle) *
                        shell.power * shell.ticks / 1000) + wind * shell.ticks / 2);

                // Marks that this step hit something; each later test runs only while it is still
                // false.
                boolean flag = false;

                // The same two-level test as for tanks: the 18×27 block first, then its solid 3-px
                // cells.
                for (int l = 0; l < TerrainMap.treeSpots[mapIndex].length; l++)
                    if (rectsOverlap(shell.x, shell.y, shell.width, shell.height,
                            TerrainMap.treeSpots[mapIndex][l][0], TerrainMap.treeSpots[mapIndex][l][1], 18, 27)) {
                        for (int j1 = 0; j1 < 6; j1++)
                            for (int k1 = 0; k1 < 9; k1++) {
                                if (mapData.fillGrid[l][j1][k1] != 1 || !rectsOverlap(shell.x, shell.y, shell.width, shell.height,
                                        TerrainMap.treeSpots[mapIndex][l][0] + 3 * j1, TerrainMap.treeSpots[mapIndex][l][1] + 3 * k1, 3, 3))
                                    continue;
                                flag = true;
                                if (settingBytes[0] == 0) SoundManager.playSound(2, 1);
                                if (tanks[currentTank].propBonus != -1) {
                                    tanks[currentTank].propBonus = -1;
                                }
                                // Clears the 3×3 cells around the hit cell. Any exception from
                                // setFillCell is swallowed, so the loop goes on to the remaining
                                // cells.
                                for (int l1 = j1 - 1; l1 < j1 + 2; l1++) {
                                    for (int i2 = k1 - 1; i2 < k1 + 2; i2++) {
                                        try {
                                            mapData.setFillCell(l, l1, i2, 0);
                                        } catch (Exception _ex) {
                                        }
                                    }
                                }

                                break;
                            }

                    }
                // Props are tested only if no tree cell was hit in this step.
                if (!flag) {
                    for (int k = 0; k < props.length; k++)
                        if (props[k].active && rectsOverlap(shell.x, shell.y, shell.width, shell.height,
                                props[k].x, props[k].y, props[k].width, props[k].height)) {
                            if (settingBytes[0] == 0) SoundManager.playSound(6, 1);
                            flag = true;
                            props[k].active = false;
                            // Type 0 doubles attack: attack becomes baseAttack·2 and propBonus is
                            // set to 0. Every tree, tank, ground or off-screen end of a shot sets
                            // propBonus back to -1.
                            if (props[k].type == 0) {
                                showFloatText(54, 88, "双倍攻击力");
                                tanks[currentTank].attack = tanks[currentTank].baseAttack * 2;
                                tanks[currentTank].propBonus = 0;
                                break;
                            }
                            if (props[k].type == 1) {
                                showFloatText(54, 88, "获得大修");
                                // Repair adds 3/5 of maxHealth and caps the result at maxHealth.
                                // Example: with maxHealth 500 and health 100, health becomes 400.
                                tanks[currentTank].health += tanks[currentTank].maxHealth * 3 / 5;
                                if (tanks[currentTank].health > tanks[currentTank].maxHealth) {
                                    tanks[currentTank].health = tanks[currentTank].maxHealth;
                                }
                                if (tanks[currentTank].health > tanks[currentTank].maxHealth) {
                                    tanks[currentTank].health = tanks[currentTank].maxHealth;
                                    tanks[currentTank].propBonus = 1;
                                }
                            }
                            // At most one prop is taken per step.
                            break;
                        }
                }
                // Tanks are tested only if neither a tree nor a prop was hit; the first
                // overlapping tank takes the hit.
                if (!flag) {
                    for (int l = 0; l < tanks.length; l++)
                        if (rectsOverlap(shell.x, shell.y, shell.width, shell.height, tanks[l].posX,
                                tanks[l].posY, tanks[l].width, tanks[l].height)) {
                            flag = true;
                            if (tanks[currentTank].propBonus != -1) {
                                tanks[currentTank].propBonus = -1;
                            }
                            // Hitting your own tank costs 50 health and 50 score. Hitting the
                            // other tank deals the attacker's attack minus the target's defense, and
                            // adds the same amount to the attacker's score.
                            if (currentTank == l) {
                                tanks[l].health -= 50;
                                tanks[currentTank].score -= 50;
                                showFloatText(tanks[l].posX, tanks[l].posY, "-50");
                            } else {
                                tanks[l].health -= tanks[currentTank].attack - tanks[l].defense;
                                tanks[currentTank].score += tanks[currentTank].attack - tanks[l].defense;
                                showFloatText(tanks[l].posX, tanks[l].posY, (tanks[currentTank].attack - tanks[l].defense) + "");
                            }
                            // A kill plays a different sound. The tank itself is removed on the
                            // next drawTanks pass, when its health is ≤ 0.
                            if (tanks[l].health <= 0) {
                                if (settingBytes[0] == 0) SoundManager.playSound(9, 1);
                                break;
                            }
                            if (settingBytes[0] == 0) SoundManager.playSound(2, 1);
                            break;
                        }
                }
                // A ground hit is when the shell's bottom reaches the ground height of its column,
                // for x from 1 to 175.
                if (!flag)
                    if ((shell.x > 0) && (shell.x < 176) && (shell.y + shell.height >= mapData.columnHeights[shell.x])) {
                        flag = true;
                        if (settingBytes[0] == 0) SoundManager.playSound(2, 1);
                        if (tanks[currentTank].propBonus != -1) {
                            tanks[currentTank].propBonus = -1;
                        }
                        // Digs a crater 12 columns wide, from x−3 to x+8. The three outer columns
                        // on each side are lowered to at least y+6 and the middle six to y+8;
                        // columns already lower stay. Example: a shell at (100, 120) sets columns
                        // 97..99 and 106..108 to at least 126, and columns 100..105 to at least
                        // 128.
                        for (int i1 = 0; i1 < 3; i1++) {
                            if (mapData.columnHeights[shell.x - 3 + i1] < shell.y + 6) {
                                mapData.setColumnHeight(shell.x - 3 + i1, shell.y + 6);
                            }

                        }

                        for (int j1 = 0; j1 < 6; j1++) {
                            if (mapData.columnHeights[shell.x + j1] < shell.y + 8) {
                                mapData.setColumnHeight(shell.x + j1, shell.y + 8);
                            }

                        }

                        for (int k1 = 0; k1 < 3; k1++) {
                            if (mapData.columnHeights[shell.x + 6 + k1] < shell.y + 6) {
                                mapData.setColumnHeight(shell.x + 6 + k1, shell.y + 6);
                            }
                        }

                    } if (flag) {
                        // Any of the four hits ends the shot here. An explosion starts at the
                        // shell's corner, the turn passes to the other tank, and in solo play a
                        // new wind of −3..3 is rolled; online, the wind comes from the server.
                        spawnExplosion(shell.x, shell.y);
                        shell.active = false;
                        shell.reset();
                        aiStopped = false;
                        if (currentTank < tanks.length - 1) {
                            currentTank++;
                            shotPromptShown = false;
                            if (gameState == 2) {
                                windSpeed = randomInt(7) - 3;
                                newTurn = false;
                            }
                        } else {
                            currentTank = 0;
                            shotPromptShown = false;
                            if (gameState == 2) {
                                windSpeed = randomInt(7) - 3;
                                newTurn = false;
                            }
                        }
                        return;
                    }
            }
        }
    }

    /**
     * Online waiting room. It drops the logo and title images, then draws the table name, the map
     * icon, each occupied seat with its score and ready icon, and the soft-key labels.
     */
    private void drawRoomWaiting(Graphics g) {
        if (logoImage != null) {
            logoImage = null;
            System.gc();
        }
        if (subjectImage != null) {
            subjectImage = null;
            System.gc();
        }
        g.setColor(0);
        g.drawImage(waitingImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawString("战场:" + tableName, 25, 25, Graphics.LEFT | Graphics.TOP);
        g.drawImage(caizhiImages[mapIndex], 132, 20, Graphics.LEFT | Graphics.TOP);
        if (playerNames[0].length() > 0) {
            g.drawString(playerNames[0], 15, 86, Graphics.LEFT | Graphics.TOP);
            g.drawString(playerScores[0] + "", 70, 86, Graphics.LEFT | Graphics.TOP);
            if (playerReady[0])
                g.drawImage(alarm1Image, 125, 86, Graphics.LEFT | Graphics.TOP);
            else {
                g.drawImage(alarm0Image, 125, 86, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (playerNames[1].length() > 0) {
            g.drawString(playerNames[1], 15, 102, Graphics.LEFT | Graphics.TOP);
            g.drawString(playerScores[1] + "", 70, 102, Graphics.LEFT | Graphics.TOP);
            if (playerReady[1])
                g.drawImage(alarm1Image, 125, 102, Graphics.LEFT | Graphics.TOP);
            else {
                g.drawImage(alarm0Image, 125, 102, Graphics.LEFT | Graphics.TOP);
            }
        }
        // The 开始 label disappears once the local seat is ready.
        g.drawString(playerReady[playerPos] ? "" : "开始",
                140, 188, Graphics.LEFT | Graphics.TOP);

        g.drawString("退出", 4, 188, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * blast1 is drawn while the counter is 5, 4 or 3 and blast2 while it is 2 or 1; then the slot
     * turns off.
     */
    private void drawExplosions(Graphics g) {
        for (int i = 0; i < 1; i++) {
            if (explosions[i].alive) {
                if (explosions[i].angle > 2) {
                    g.drawImage(blast1Image, explosions[i].tankX, explosions[i].tankY,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.drawImage(blast2Image, explosions[i].tankX, explosions[i].tankY,
                            Graphics.HCENTER | Graphics.VCENTER);
                }

                explosions[i].angle--;
                if (explosions[i].angle <= 0) {
                    explosions[i].alive = false;
                }
            }
        }

    }

    /**
     * Both targets are kept in alertButtons for handleConfirm: ok goes to d, cancel back to the
     * screen shown now. The form content is replaced each time.
     */
    private void showConfirm(Displayable d, String s) {
        while (confirmForm.size() > 0)
            confirmForm.delete(0);
        confirmForm.append(s);
        alertButtons.put("ok", d);
        alertButtons.put("cancel", display.getCurrent());
        display.setCurrent(confirmForm);
        System.out.println("show alert form");
    }

    /**
     * 存储用户资料
     */
    public final void saveUser() {
        try {
            // Record 1 holds the login; an empty store gets it added first, then overwritten with
            // the same bytes. Failures, such as a null name or password, are ignored.
            userStore = RecordStore.openRecordStore("user", true);
            byte[] b = serializeUser();
            if (userStore.getNumRecords() == 0)
                userStore.addRecord(b, 0, b.length);
            userStore.setRecord(1, b, 0, b.length);
            userStore.closeRecordStore();
        } catch (Exception e) {
        }
    }


    /**
     * Writes two UTF strings, name then password, the format deserializeUser reads back. Returns
     * null if writing fails.
     */
    public final byte[] serializeUser() {
        byte[] bArray = null;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bo);
            ds.writeUTF(userName);
            ds.writeUTF(password);
            bArray = bo.toByteArray();
            ds.close();
            bo.close();
        } catch (Exception e) {
        }
        return bArray;
    }


    /**
     * Reads the two strings written by serializeUser. On a short or broken record, the fields
     * already read keep their new values and the rest stay as they were.
     */
    public final void deserializeUser(byte[] data) {
        try {
            ByteArrayInputStream bi = new ByteArrayInputStream(data);
            DataInputStream ds = new DataInputStream(bi);
            userName = ds.readUTF();
            password = ds.readUTF();
            ds.close();
            bi.close();
        } catch (Exception e) {

        }
    }

    /**
     * Creates record 1 from the zeroed defaults if the store is empty, and loads it only when it
     * is exactly 2 bytes long. On any failure the defaults stay in effect.
     */
    private void loadSettings() {
        try {
            RecordStore settingStore = RecordStore.openRecordStore("settingValue", true);
            if (settingStore.getNumRecords() == 0) {
                settingStore.addRecord(settingBytes, 0, 2);
            } else if (settingStore.getRecord(1).length == 2) {
                settingBytes = settingStore.getRecord(1);
            } else {
                settingStore.addRecord(settingBytes, 0, 2);
            }
            settingStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Overwrites record 1, which loadSettings created; errors are ignored.
     */
    private void saveSettings() {
        try {
            RecordStore settingStore = RecordStore.openRecordStore("settingValue", true);
            settingStore.setRecord(1, settingBytes, 0, 2);
            settingStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Handles the server's waiting-room state: it waits for any replay to finish, then reads the
     * map and both seats. The wait ends only when updateAim, called from the run loop, clears
     * replayingMove, so this must not run on that thread.
     */
    private void onWaitingForPlayers() throws ProtocolException {
        while (replayingMove) {
            System.out.println("handleGameStarted loop");
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // These values fill the waiting screen and choose the map resetBattle will load.
        mapIndex = Integer.parseInt(ResponseParser.getInstance().getValue("mapindex").toString());
        playerNames[0] = ResponseParser.getInstance().getValue("player0name").toString();
        playerScores[0] = Integer.parseInt(ResponseParser.getInstance().getValue("player0totalscore").toString());
        if (ResponseParser.getInstance().getValue("player0agreestart").toString().equals("true")) {
            playerReady[0] = true;
        } else {
            playerReady[0] = false;
        }
        if (ResponseParser.getInstance().getValue("player0online").toString().equals("true")) {
            playerOnline[0] = true;
        } else {
            playerOnline[0] = false;
        }
        playerNames[1] = ResponseParser.getInstance().getValue("player1name").toString();
        playerScores[1] = Integer.parseInt(ResponseParser.getInstance().getValue("player1totalscore").toString());
        if (ResponseParser.getInstance().getValue("player1agreestart").toString().equals("true")) {
            playerReady[1] = true;
        } else {
            playerReady[1] = false;
        }
        if (ResponseParser.getInstance().getValue("player1online").toString().equals("true")) {
            playerOnline[1] = true;
        } else {
            playerOnline[1] = false;
        }
        // The waiting screen only opens by itself from the lobby; anywhere else the data is just
        // stored.
        if (display.getCurrent() == roomList) {
            gameState = 5;
            display.setCurrent(this);
        }
    }

    /**
     * Handles a running-battle update. It starts the battle on the first update from the waiting
     * room, waits for any replay or flying shell, then takes the turn, wind and tank positions.
     */
    private void onGameStarted() throws ProtocolException {
        // Only the first GameStarted after the waiting room rebuilds the battle; later ones just
        // update it.
        if (gameState == 5) {
            turnStartTime = System.currentTimeMillis();
            resetBattle();
            gameState = 6;
        }
        // Blocks until updateAim (run loop) and updateShell (paint) have cleared both flags, so
        // the positions below never overwrite an animation in progress.
        while ((replayingMove) || (shell.active)) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
            System.out.println("handleGameStarted loop");
        }

        // Within 6 s of the local move the token is ignored, so the turn change updateShell
        // already made is not undone.
        if (System.currentTimeMillis() - lastRequestTime > 6000L) {
            currentTank = Integer.parseInt(ResponseParser.getInstance().getValue("token").toString());
        }

        // Online, the server's cloudspeedx sets the wind for the clouds and the local shots.
        windSpeed = Integer.parseInt(ResponseParser.getInstance().getValue("cloudspeedx").toString());
        // This reduces to: seat 0 is not local, or it is not seat 0's turn. The local tank is left
        // alone only while the local player is moving it. Example: playerPos 0 with currentTank 1
        // copies tank 0's position from the server.
        if (!(playerPos == 0) || ((playerPos == 0) && (playerPos != currentTank))) {
            tanks[0].posX = Integer.parseInt(ResponseParser.getInstance().getValue("tank0x").toString());
            tanks[0].posY = Integer.parseInt(ResponseParser.getInstance().getValue("tank0y").toString());
            tanks[0].angle = Integer.parseInt(ResponseParser.getInstance().getValue("tank0angle").toString());
        }
        if (!(playerPos == 1) || ((playerPos == 1) && (playerPos != currentTank))) {
            tanks[1].posX = Integer.parseInt(ResponseParser.getInstance().getValue("tank1x").toString());
            tanks[1].posY = Integer.parseInt(ResponseParser.getInstance().getValue("tank1y").toString());
            tanks[1].angle = Integer.parseInt(ResponseParser.getInstance().getValue("tank1angle").toString());
        }
    }

    /**
     * Handles the opponent's move. It stores the target position, angle and power for updateAim,
     * decodes the packed wind and prop type, and places the announced prop.
     */
    private void onBattle() throws ProtocolException {
        if (System.currentTimeMillis() - lastRequestTime > 6000L) {
            currentTank = Integer.parseInt(ResponseParser.getInstance().getValue("token").toString());
        }
        bottleTankX = Integer.parseInt(ResponseParser.getInstance().getValue("bottletankx").toString());
        Integer.parseInt(ResponseParser.getInstance().getValue("bottletanky").toString());
        bottleTankAngle = Integer.parseInt(ResponseParser.getInstance().getValue("bottletankangle").toString());
        bottleTankPower = Integer.parseInt(ResponseParser.getInstance().getValue("bottletankpower").toString());
        // 对手走完, 本方的回合从此计时
        turnStartTime = System.currentTimeMillis();
        // From here the run loop replays the move through updateAim instead of running its timers.
        replayingMove = true;

        // makeprop says whether the opponent spawned a prop with its shot.
        String s = (String) ResponseParser.getInstance().getValue("makeprop");
        boolean makeProp = s.equals("true");

        int j;
        int propX;
        String s1;

        // 首位数字是道具类型, 其余数字是风速, 符号是风向
        s1 = (String) ResponseParser.getInstance().getValue("proptype");

        // Unpacks the number built in keyReleased: the sign gives the wind direction, the first
        // digit the type plus 1, and the remaining digits the wind speed. Example: 13 gives type 0
        // and wind 3; −21 gives type 1 and wind −1.
        j = Integer.parseInt(s1);

        if (j < 0) {
            s1 = String.valueOf(-1 * j);
            opponentWind = -1 * Integer.parseInt(s1.substring(1));
        } else {
            s1 = String.valueOf(j);
            opponentWind = Integer.parseInt(s1.substring(1));
        }

        j = Integer.parseInt(s1.substring(0, 1)) - 1;
        propX = Integer.parseInt((String) ResponseParser.getInstance().getValue("propx"));
        int propIndex = Integer.parseInt((String) ResponseParser.getInstance().getValue("propindex"));
        // The prop starts at y 30. Every prop's vy stays 0 until updateAim fires the replayed
        // shot, so props hold still during the replay.
        if (makeProp) {
            props[propIndex].type = j;
            props[propIndex].x = propX;
            props[propIndex].y = 30;
            for (int i1 = 0; i1 < props.length; i1++)
                props[i1].vy = 0;
            props[propIndex].active = true;
        }

    }

    /**
     * Success leaves the screen as it is; only the two known error codes are reported.
     */
    private void onRegister() throws ProtocolException {
        Object s = ResponseParser.getInstance().getValue("result");
        if (s.toString().equals("ok")) {
            return;
        } else if (ResponseParser.getInstance().getValue("errcode").equals("-301")) {
            MessageAlert.showMessage("该玩家已经存在,请用另外一个名字再试.");
        } else if (ResponseParser.getInstance().getValue("errcode").equals("-204")) {
            MessageAlert.showMessage("服务器满员，请稍后再试。");
        }
    }

    /**
     * On success it rebuilds the lobby list from strarr and opens it in state 7, where run polls
     * for tables. Known error codes are shown as alerts.
     */
    private void onLogOn() throws ProtocolException {
        Object s = ResponseParser.getInstance().getValue("result");
        if (s.toString().equals("ok")) {
            Integer.parseInt(ResponseParser.getInstance().getValue("onlineuseramount").toString());
            while (roomList.size() > 0) {
                roomList.delete(0);
            }
            String[] cmdArray = (String[]) ResponseParser.getInstance().getValue("strarr");
            if (cmdArray != null && cmdArray.length > 0) {
                roomList.addCommand(enterBattleCommand);
                for (int i = 0; i < cmdArray.length; i++)
                    roomList.append(cmdArray[i], null);
            }
            gameState = 7;
            display.setCurrent(roomList);
        } else if (ResponseParser.getInstance().getValue("errcode").equals("-203")) {
            MessageAlert.showMessage("该玩家已经在线,请稍后再试.");
        } else if (ResponseParser.getInstance().getValue("errcode").equals("-201")) {
            MessageAlert.showMessage("输入的用户名不存在");
        } else if (ResponseParser.getInstance().getValue("errcode").equals("-202")) {
            MessageAlert.showMessage("输入的密码不正确");
        } else if (ResponseParser.getInstance().getValue("errcode").equals("-204")) {
            MessageAlert.showMessage("服务器满员，请稍后再试。");
        }
    }

    /**
     * Lobby refresh from run's polling in state 7; it replaces the list entries with the new table
     * list.
     */
    private void onSearchTable() throws ProtocolException {
        Object s = ResponseParser.getInstance().getValue("result");
        if (s.toString().equals("ok")) {
            Integer.parseInt(ResponseParser.getInstance().getValue("onlineuseramount").toString());
            while (roomList.size() > 0) {
                roomList.delete(0);
            }
            String[] cmdArray = (String[]) ResponseParser.getInstance().getValue("strarr");
            if (cmdArray != null && cmdArray.length > 0) {
                for (int i = 0; i < cmdArray.length; i++)
                    roomList.append(cmdArray[i], null);
            }
            // A lobby refresh only updates the list; it takes the display neither from the canvas
            // nor from a lobby screen being filled in.
        }
    }

    /**
     * Success stores the table and the seat the server assigned and shows the waiting room, where
     * run polls the table in state 5.
     */
    private void onCreateTable() throws ProtocolException {
        Object s = ResponseParser.getInstance().getValue("result");
        if (s.toString().equals("ok")) {
            tableName = ResponseParser.getInstance().getValue("tablename").toString();
            tableNum = Integer.parseInt(ResponseParser.getInstance().getValue("tablenum").toString());
            playerPos = Integer.parseInt(ResponseParser.getInstance().getValue("playerpos").toString());
            gameState = 5;
            display.setCurrent(this);
        } else {
            MessageAlert.showMessage("建立战场失败！这个战场已经存在");
        }
    }

    /**
     * Only failure is reported; the ready state itself arrives with the next waiting-room update.
     */
    private void onAgreeStart() throws ProtocolException {
        Object s = ResponseParser.getInstance().getValue("result");
        if (s.toString().equals("ok")) {
            return;
        } else {
            MessageAlert.showMessage("发送同意开始请求失败，请再次发送！");
        }
    }

    /**
     * Same result handling as onCreateTable, for joining an existing table.
     */
    private void onJoin() throws ProtocolException {
        Object s = ResponseParser.getInstance().getValue("result");
        if (s.toString().equals("ok")) {
            tableName = ResponseParser.getInstance().getValue("tablename").toString();
            tableNum = Integer.parseInt(ResponseParser.getInstance().getValue("tablenum").toString());
            playerPos = Integer.parseInt(ResponseParser.getInstance().getValue("playerpos").toString());
            gameState = 5;
            display.setCurrent(this);
        } else {
            MessageAlert.showMessage("加入战场失败！");
        }
    }

    /**
     * Returns to the lobby unless the player has already left for the menus (state 4), as after
     * handleConfirm's quit and log-off.
     */
    private void onQuitTable() throws ProtocolException {
        Object s = ResponseParser.getInstance().getValue("result");
        if (s.toString().equals("ok") && gameState != 4) {
            gameState = 7;
            display.setCurrent(roomList);
        }
    }

    private void onSendMessage() throws ProtocolException {
        Object s = ResponseParser.getInstance().getValue("result");
        if (s.toString().equals("ok")) {
            MessageAlert.showMessage("发送信息成功.");
        } else if (s.toString().equals("fail")) {
            String error = ResponseParser.getInstance().getValue("info").toString();
            MessageAlert.showMessage("发送信息失败," + error);
        }
    }

    /**
     * Shows an incoming message over the current screen, remembers that screen for back, and
     * prefills the reply recipient.
     */
    private void onReceiveMessage() throws ProtocolException {
        String from = ResponseParser.getInstance().getValue("msgfrom").toString();
        targetNameField.setString(from);
        while (readMessageForm.size() > 0)
            readMessageForm.delete(0);

        String message = ResponseParser.getInstance().getValue("message").toString();
        readMessageForm.append(message);
        // A second message over the first keeps the screen that was under the first.
        if (!display.getCurrent().equals(readMessageForm))
            previousDisplayable = display.getCurrent();
        display.setCurrent(readMessageForm);
    }

    /**
     * Replaces the online user list with the returned names and opens it.
     */
    private void onOnlineUsers() throws ProtocolException {
        Object s = ResponseParser.getInstance().getValue("result");
        if (s.toString().equals("ok")) {
            while (onlineUserList.size() > 0)
                onlineUserList.delete(0);
            String[] cmdArray = (String[]) ResponseParser.getInstance().getValue("strarr");
            if (cmdArray != null && cmdArray.length > 0) {
                for (int i = 0; i < cmdArray.length; i++)
                    onlineUserList.append(cmdArray[i], null);
            }
            display.setCurrent(onlineUserList);
        }
    }

    /**
     * Replaces the ranking form's content with the returned text and shows it.
     */
    private void onTop10() throws ProtocolException {
        Object s1 = ResponseParser.getInstance().getValue("result");
        if (s1.toString().equals("ok")) {
            while (top10Form.size() > 0)
                top10Form.delete(0);
            Integer.parseInt(ResponseParser.getInstance().getValue("toptype").toString());
            String entry = ResponseParser.getInstance().getValue("message").toString();
            top10Form.append(entry);
            display.setCurrent(top10Form);
        }
    }

    /**
     * Shows the returned text in userInfoForm, whose back leads to the online user list.
     */
    private void onUserInfo() throws Exception {
        Object info = ResponseParser.getInstance().getValue("message");
        while (userInfoForm.size() > 0)
            userInfoForm.delete(0);
        userInfoForm.append(info.toString());
        display.setCurrent(userInfoForm);
    }


    /**
     * Entry point for server responses. An empty string is ignored; otherwise ResponseParser
     * parses it and the cmd value selects the handler. Any exception is swallowed, leaving the
     * state as far as the handler got.
     */
    public final void onServerMessage(String response) {
        if (response.equals(""))
            return;
        try {
            ResponseParser.getInstance().parseResponse(response);
            Object cmd = ResponseParser.getInstance().getValue("cmd");
            if (cmd.toString().equals("GameStarted")) {
                onGameStarted();
            } else if (cmd.toString().equals("WaitingForPlayers")) {
                onWaitingForPlayers();
            } else if (cmd.toString().equals("battle")) {
                onBattle();
            } else if (cmd.toString().equals("GameOver")) {
                // 游戏结束消息无需处理
            } else if (cmd.toString().equals("GameInterrupted")) {
                // The opponent left. The game goes back to the waiting room with a notice whose ok
                // leads to this canvas and whose cancel leads to the screen shown now.
                gameState = 5;
                showConfirm(this, "对手已经逃跑!");
            } else if (cmd.toString().equals("LogOn")) {
                onLogOn();
            } else if (cmd.toString().equals("LogOff")) {
                // LogOff and OverTime move to the online menu only when not already in state 4.
                if (gameState != 4) {
                    gameState = 4;
                    display.setCurrent(onlineMenu);
                }
            } else if (cmd.toString().equals("Register")) {
                onRegister();
            } else if (cmd.toString().equals("searchunfulltable")) {
                onSearchTable();
            } else if (cmd.toString().equals("createtable")) {
                onCreateTable();
            } else if (cmd.toString().equals("Join")) {
                onJoin();
            } else if (cmd.toString().equals("AgreeStart")) {
                onAgreeStart();
            } else if (cmd.toString().equals("recmsg")) {
                onReceiveMessage();
            } else if (cmd.toString().equals("QuitTable")) {
                onQuitTable();
            } else if (cmd.toString().equals("seeonlineuser")) {
                onOnlineUsers();
            } else if (cmd.toString().equals("sendmsg")) {
                onSendMessage();
            } else if (cmd.toString().equals("gettop10")) {
                onTop10();
            } else if (cmd.toString().equals("getuserinfo")) {
                onUserInfo();
            } else if (cmd.toString().equals("OverTime")) {
                // 服务器已不认这个用户: 停止轮询, 回到在线对战重新登录
                if (gameState != 4) {
                    gameState = 4;
                    display.setCurrent(onlineMenu);
                }
                MessageAlert.showMessage("网络请求超时,请重新登录.");
            } else {
                MessageAlert.showMessage("响应命令无法解析.");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replays the opponent's move one step per frame from run: first x one pixel at a time, then
     * the angle one degree at a time, then the power charged by drawPowerBar. Example: a target of
     * 63 climbs from 0 through 5, 10 … 60, then jumps to 63 and fires.
     */
    private void updateAim() {
        if (tanks[currentTank].posX != bottleTankX) {
            if (tanks[currentTank].posX > bottleTankX) {
                tanks[currentTank].posX--;
            } else {
                tanks[currentTank].posX++;
            }
            return;
        }
        if (tanks[currentTank].angle != bottleTankAngle) {
            if (tanks[currentTank].angle > bottleTankAngle) {
                tanks[currentTank].angle--;
            } else {
                tanks[currentTank].angle++;
            }
            return;
        }
        // Entered unless both power and target are 0. A 0 target with leftover power also ends
        // here: the difference is negative, power becomes 0 and nothing is fired.
        if ((power != bottleTankPower) || (power != 0)) {
            charging = true;
            // The last climb jumps straight to the target, so power never passes it by up to 4.
            if (bottleTankPower - power < 5) {
                power = bottleTankPower;
                System.out.println("power:" + power);
                if (power != 0) {
                    fireShot(tanks[currentTank].getCenterX(), tanks[currentTank].getCenterY(), power);
                    System.out.println("launchMissies");
                }
                charging = false;
                replayingMove = false;
                // Props resume falling, having been held by onBattle.
                for (int i = 0; i < props.length; i++) {
                    props[i].vy = 4;
                }
            }
        } else {
            // The positions already match and power and target are both 0: the opponent skipped
            // the turn. The replay ends without firing.
            replayingMove = false;
        }
    }

    /**
     * Frame loop. It shows the canvas, then about every 100 ms repaints it if shown, counts the
     * frame and sends the periodic requests of the current state. It never returns.
     */
    public final void run() {
        display.setCurrent(this);
        startTime = System.currentTimeMillis();
        do {
            long l = System.currentTimeMillis();

            // Game logic lives in paint, so the battle pauses whenever a Form or List covers the
            // canvas. serviceRepaints makes the paint finish before this frame's timers run.
            if (isShown()) {
                repaint();
                serviceRepaints();
            }
            frameCount++;

            // The waiting room and the online result poll the table every 50 frames, about 5 s.
            if (((gameState == 5) || (gameState == 11)) && (frameCount % 50 == 0)) {
                try {
                    connection.enqueue(CommandBuilder.getInstance().buildQuery(userName, tableNum, playerPos), this, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The lobby list is refreshed every 50 frames while the lobby state is active.
            if (gameState == 7 && (frameCount % 50 == 0)) {
                try {
                    connection.enqueue(CommandBuilder.getInstance().buildSearchUnfullTable(userName), this, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // During a replay updateAim runs every frame. Otherwise the turn timeout is checked
            // every 20 frames and the table is polled every 60.
            if (gameState == 6) {
                if (replayingMove)
                    updateAim();
                else if ((frameCount % 20 == 0)) {
                    // After 60 s without firing, a move with power 0 and no prop is sent, again
                    // every 20 frames while the condition holds.
                    if ((playerPos == currentTank) && (System.currentTimeMillis() - turnStartTime > 60000L)) {
                        try {
                            connection.enqueue(CommandBuilder.getInstance().buildBattle(userName, tableNum, currentTank, tanks[currentTank].posX, tanks[currentTank].posY,
                                    tanks[currentTank].angle, 0, false, 0, 0, 0), this, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        if (frameCount % 60 == 0) {
                            connection.enqueue(CommandBuilder.getInstance().buildQuery(userName, tableNum, playerPos), this, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            long l1 = System.currentTimeMillis();
            // Sleeps for the rest of the 100 ms; a slower frame starts the next one at once.
            if (l1 - l < 100L) {
                try {
                    Thread.sleep(100L - (l1 - l));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } while (true);
    }
}
