/*
 * Runs a top-down action RPG on a 176x208 FullCanvas, in which a background thread asks for a
 * repaint about every 50 ms and paint() both draws the frame and advances the game. screenState
 * selects the title, menus, help, pause or play screen. During play, subState drives a second
 * state machine for loading, walking, panels, the shop, timed messages and scripted scenes. Key
 * events mostly set flags that handleAction reads once per frame, while menus and pause react
 * inside keyPressed itself. Player values live in the stats array and every map object, monster
 * and projectile in one row of sprites, which sortDrawOrder orders by depth before drawSprites
 * updates and draws each row. Maps come from resource files, and marker scripts come from a
 * bytecode file that runScript steps through one instruction per frame.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class KillDemonCanvas extends FullCanvas implements Runnable {

   // ======== 游戏循环 ========
   public Thread gameThread = null;
   /**
    * run() stores its own thread here and keeps looping only while it is the same object as
    * gameThread, so setting gameThread to null or to a new thread stops the old loop after its
    * current frame.
    */
   public Thread renderThread = null;

   // ======== 玩家属性数组 ========
   public int stats[] = new int[64];
   // 状态索引 (0-63)
   public int statX=0; public int statY=1; public int statWidth=2; public int statHeight=3;
   /**
    * Each stat* field is a fixed index into stats. Script opcodes -18 and -9 read and write stats
    * by raw index, so these numbers are also part of the script format.
    */
   public int statDir=4; public int statState=5; public int statVelocity=6; public int statHpCur=7;
   /**
    * Damage and the skill cost come off statHp and statMp, and recalcStats refills them. statLevel
    * drives every derived stat.
    */
   public int statTimer=8; public int statAttack=9; public int statHp=10; public int statMp=11;
   public int statLevel=12; public int statDefense=13; public int statMpCur=14; public int statSkillId=15;
   /**
    * statDamage and statHitFlag carry a hit to the player: every attacker stores the damage and
    * sets the flag, and updatePlayer subtracts it the next time it draws the player row.
    */
   public int statDamage=16; public int statMoney=17; public int statFrame=18; public int statHitFlag=19;
   /**
    * statAttackFlag is 1 from a skill cast until its shot leaves play, and handleAction refuses a
    * new cast while it is set. statSpeedStep and statAnimCount pace the attack and cast
    * animations.
    */
   public int statAttackFlag=20; public int statSpeedStep=21; public int statAnimCount=22;
   /**
    * statAtkX/statAtkY are the attack and shot origin in front of the player, and
    * statAtkVx/statAtkVy the skill shot velocity; each move key sets all four and aimAt can move
    * the origin.
    */
   public int statAtkX=23; public int statAtkY=24; public int statAtkVx=25; public int statAtkVy=26;
   /**
    * statRewardId holds the item id named by the "got item" message in state 29.
    */
   public int statPower=27; public int statMagic=28; public int statRewardId=29; public int statX2=30;
   public int statSkillCd=31; public int statTmp=32; public int statMaxHp2=33; public int statExtra1=34;
   /**
    * statQuestId is a quest number from 1 to 9 that indexes the quest texts as id-1;
    * statQuestState is 0 for no quest, 1 for taken and 2 for done.
    */
   public int statExtra2=35; public int statSaved=36; public int statQuestId=37; public int statQuestState=38;
   /**
    * statQuestKills counts kills toward the active quest and is reset to 0 when the quest
    * completes. statDoorKeyA and statDoorKeyB decide whether certain boxes on maps 6 and 7 run
    * script 0.
    */
   public int statQuestKills=39; public int statMissionFlag=40; public int statTmp2=41; public int statDoorKeyA=42;
   public int statDoorKeyB=43; public int statBagFlag=44; public int statTmp3=45; public int statTmp4=46;
   /**
    * statBossDead is set to 1 when the boss finishes its death sequence.
    */
   public int statTmp5=47; public int statTmp6=48; public int statTmp7=49; public int statBossDead=50;
   /**
    * statHpBars and statMpBars are the pool sizes divided by 50, and statHpPx and statMpPx the
    * current pools divided by them, which gives the bar widths in pixels that drawBar fills.
    */
   public int statTmp8=51; public int statTmp9=52; public int statHpBars=53; public int statMpBars=54;
   /**
    * statAtkW and statAtkH give the melee hit box size; aimAt sets 24x20 for horizontal swings and
    * 20x24 for vertical ones.
    */
   public int statHpPx=55; public int statMpPx=56; public int statAtkW=57; public int statAtkH=58;
   public int statTmp10=61; public int statTmp11=62; public int statTmp12=63;

   // ======== 动态精灵 ========
   public int sprites[][] = new int[60][27];
   // 精灵字段索引
   public int spriteX=0; public int spriteY=1; public int spriteW=2; public int spriteH=3;
   /**
    * spriteDir holds a direction code: the player and the player row use 0, 28, 84 and 56 for
    * left, right, up and down, and monsters use their row of spriteAnimTable.
    */
   public int spriteDir=4; public int spriteState=5; public int spriteTypeHero=6; public int spriteFrame=7;
   /**
    * spriteType selects the handler in drawSprites: 0 to 4 are monsters, 5 the boss, 6 the player,
    * 7 to 11 NPCs, 12 a house, 13 and 14 trees, 15 a box, 16 a signpost, 17 a warp, 18 a boss
    * shot, 20 a skill shot and 21 an enemy shot. spriteState 10 marks a row that is removed or
    * free.
    */
   public int spriteType=8; public int spriteHitFlag=9; public int spriteTimer=10; public int spriteFrameCnt=11;
   /**
    * spriteMoveSpeed matters only for the boss; ordinary monsters always step 2 px. spriteVx and
    * spriteVy move projectiles each frame.
    */
   public int spriteHp=12; public int spriteMoveSpeed=13; public int spriteAiTmp=14; public int spriteVx=15;
   /**
    * spriteArg is the target map of a warp. spriteCenterX and spriteCenterY mark where the death
    * puff rises, and spriteTargetX and spriteTargetY are set when a monster is in contact range.
    */
   public int spriteArg=16; public int spriteCenterX=17; public int spriteCenterY=18; public int spriteTargetX=19;
   /**
    * spriteDefense is subtracted from the damage the player deals, and spriteAttack is what the
    * monster deals to the player.
    */
   public int spriteTargetY=20; public int spriteMoveMode=21; public int spriteAttack=22; public int spriteDefense=23;
   /**
    * spriteDamage is set by the player's attacks and subtracted from spriteHp when the monster
    * next runs state 4.
    */
   public int spriteTag=24; public int spriteDamage=25; public int spriteVy=26;

   // ======== NPC管理 ========
   private int playerHitX;
   /**
    * playerHitX/playerHitY is the top-left corner of a 10x10 probe in front of the player, set by
    * each move key; NPCs and markers test it when FIRE is pressed.
    */
   private int playerHitY;
   /**
    * Set in loadMap from the strongest monster type's attack, so it holds the last boss placed on
    * the current map.
    */
   private int bossShotDamage;
   /**
    * The three check flags are armed by FIRE. drawSprites clears the NPC and signpost flags at the
    * end of every frame, while markerCheckFlag stays armed until checkMarkers runs.
    */
   private boolean npcCheckFlag;
   private boolean signpostCheckFlag;
   private boolean markerCheckFlag;
   /**
    * Reset by loadMap and set every frame a boss is drawn; it decides whether the player's death
    * runs script 3 or the game-over screen.
    */
   private boolean bossSeen;
   /**
    * Set when a drop finds the bag full, so later kills skip the drop and its "bag full" message;
    * using or selling an item and the game-over reset clear it.
    */
   private boolean itemCooldown;
   /**
    * One row per map marker, holding its pixel position, its script type and a flag; idxX and
    * friends name the columns.
    */
   private int npcRects[][] = new int[15][4];
   private int idxX=0; private int idxY=1; private int idxType=2; private int idxAct=3;
   /**
    * Number of markers loaded for the current map; checkMarkers scans only rows below it.
    */
   private int npcCount;
   /**
    * Script slot that runScript executes while subState is 4.
    */
   private int pendingScript;
   /**
    * Each slot keeps 33 ints used as the script's constant table and also as its variables,
    * written by opcodes -17, -9 and -20.
    */
   private int scriptInts[][] = new int[12][33];
   /**
    * Up to 15 strings per slot, which opcodes -7 and -6 show as messages.
    */
   private String scriptStrings[][] = new String[12][15];
   /**
    * Bytecode for each slot; at most 390 bytes per script.
    */
   private byte scriptCode[][] = new byte[12][390];
   /**
    * Program counter of each slot. It persists between frames and between runs, and each ending
    * opcode resets it to 0 so the next run starts from the top.
    */
   private int scriptPos[] = new int[12];

   // ======== 特效池 ========
   public int effects[][] = new int[20][9];
   // 特效字段索引
   public int effectX=0; public int effectY=1; public int effectActive=2; public int effectFrame=3;
   /**
    * effectActive is 1 while a slot is in use; effectFrame runs 0 to 4, and effectTimer advances
    * it every second frame.
    */
   public int effectType=4; public int effectTimer=5; public int effectTmp=6; public int effectTmp2=7; public int effectTmp3=8;

   // ======== Y坐标排序 ========
   private int drawOrder[] = new int[30];
   /**
    * Number of valid entries in drawOrder after the last sortDrawOrder call.
    */
   private int drawCount;
   /**
    * spriteEnd is one past the last projectile slot; sortDrawOrder and the script loops walk rows
    * 0 to spriteEnd-1.
    */
   private int spriteEnd;
   /**
    * First of the ten projectile slots that follow the map objects.
    */
   private int spriteStart;
   /**
    * Sideways nudge, -4, 0 or 4, used to slip past a blocked corner while walking; 0 means no
    * slide has been chosen yet.
    */
   private int slideStep;

   // ======== 地图 ========
   private int mapTiles[][];
   /**
    * Per-cell passability: 18 is walkable, 17 blocked and 15 an unbroken box. Movement and shots
    * test for 18 or 17 exactly, so 15 blocks walking but lets shots through.
    */
   private int mapCollision[][];

   // ======== 背包系统 ========
   private int bagItems[] = new int[12];
   /**
    * Screen position of each of the 12 bag and shop cells: two rows of six, 25 px apart.
    */
   private int bagSlotPos[][] = {
      {17,30},{42,30},{67,30},{92,30},{117,30},{142,30},
      {17,60},{42,60},{67,60},{92,60},{117,60},{142,60}
   };
   /**
    * Item ids shown in the shop, cell by cell; index 8 lists item 1, so item 8 is never on sale.
    */
   private int shopOrder[] = {0,1,2,3,4,5,6,7,1,9,10,11};
   /**
    * Selected bag cell from 0 to 11, shared by the bag panel and useBagItem.
    */
   private int bagCursor;
   // 道具名称显示 (12个)
   private String itemNames[] = {
      "小瓶恢复药水","大瓶恢复药水","紫色药水","绿色药水",
      "羊皮手套","羊皮鞋子","鹿皮手套","鹿皮鞋子",
      "除魔剑","青铜剑","混元剑","蓝色魔力果"
   };
   // 道具描述 (12个)
   private String itemDescs[][] = {
      {"小瓶恢复药水","恢复60点HP"},
      {"大瓶恢复药水","补满HP"},
      {"紫色药水","恢复60点MP"},
      {"绿色药水","补满MP"},
      {"羊皮手套","防御+10"},
      {"羊皮鞋子","敏捷+10"},
      {"鹿皮手套","防御+15"},
      {"鹿皮鞋子","敏捷+15"},
      {"除魔剑","攻击+30"},
      {"青铜剑","攻击+10"},
      {"混元剑","攻击+20"},
      {"蓝色魔力果","敏捷+30"}
   };
   // 购买价格
   private int itemBuyPrice[] = {400,1000,600,1500,4000,8000,10000,14000,0,500,1500,1000};
   // 出售价格
   private int itemSellPrice[] = {200,500,300,700,2000,4000,5000,12000,0,250,700,500};
   // 动画帧表 [6][4]
   private int spriteAnimTable[][] = {
      {0,30,90,60},{0,26,78,52},{0,28,84,56},
      {0,23,69,46},{0,28,84,56},{0,26,78,52}
   };
   /**
    * Selected cell from 0 to 11; it indexes shopOrder when buying and bagItems when selling.
    */
   private int shopCursor;
   /**
    * 1 for buying, 0 for selling; set by confirmShopMenu.
    */
   private int shopMode;

   // ======== 场景与菜单 ========
   public int mapId;
   /**
    * Index into the place-name table, set by updateSignpost for the banner in state 14.
    */
   private int destinationId;
   /**
    * Pixel X, or with scriptTargetY the pixel Y, that a scripted walk stops at; opcodes -16 and
    * -23 set them as tile index times 20.
    */
   private int scriptTargetX;
   private int scriptTargetY;
   /**
    * Camera offset in pixels, always 0 or negative: world X plus cameraX gives screen X. drawMap
    * recomputes it each frame.
    */
   private int cameraX;
   private int cameraY;
   /**
    * Point the camera follows during cutscene states; walking copies the player position into it.
    */
   private int focusX;
   private int panTargetX;
   private int focusY;
   private int panTargetY;
   /**
    * Shop menu choice: 0 buy, 1 sell, 2 leave.
    */
   private int shopMenuCursor;
   private int mainMenuCursor;
   private int optionsCursor;
   private int subMenuCursor;
   /**
    * Entry counts used to clamp the menu cursors.
    */
   private int mainMenuCount = 5;
   private int optionsCount = 3;
   private int subMenuCount = 4;
   /**
    * 0 shows the main menu, 1 the in-game options menu.
    */
   public int menuMode;

   // ======== 按键状态 ========
   public boolean keyLeftHeld;
   /**
    * The Held flags stay true until the key is released; the Pressed flags are also cleared by
    * handleAction once acted on, so each press counts once.
    */
   public boolean keyRightHeld;
   public boolean keyUpHeld;
   public boolean keyDownHeld;
   public boolean keyFireHeld;
   public boolean keyBagPressed;
   public boolean keySkillPressed;
   public boolean keyQuestDonePressed;
   public boolean keyStatsPressed;
   public boolean keyQuestPressed;

   // ======== 游戏状态 ========
   public int pauseState = 1;
   /**
    * Screen and sub-state to restore when '#' leaves the pause screen.
    */
   private int savedScreen;
   private int savedSub;
   /**
    * Height of the black bar closing from the top during fades; 104 means the screen is fully
    * covered.
    */
   public int fadeY = 0;
   /**
    * Top edge of the black bar closing from the bottom; it moves from 208 to 104.
    */
   public int fadeBottomY = 208;
   /**
    * Y of the first help or about line; the up and down keys move it by one font height.
    */
   public int scrollY = 20;
   private Random random = new Random();
   /**
    * Set when a kill completes a quest; it stops a drop message from replacing the "quest done"
    * message and is cleared when that message ends.
    */
   private boolean questDoneFlag;
   private boolean shakeFlag;   // 窗口抖动标记
   private int shakeOffset = 2;   // 窗口抖动偏移量

   // ======== 剧情文字 ========
   public int storyIndex;
   public int textX = 16;
   public int textWidth = 194;
   /**
    * Cursor for typing the intro story, advanced one character width at a time.
    */
   public int textCharX = 12;
   public int textCharY = 16;
   /**
    * Intro text loaded from /s.dat; it is set to null after the story so it can be collected.
    */
   private String storyText = null;
   /**
    * Text of the short message shown by state 32.
    */
   private String dialogText = null;
   /**
    * Next character of the dialog to type; textX2/textY2 is where it goes.
    */
   private int textIndex;
   private int textX2 = 12;
   private int textY2 = 166;
   /**
    * Length of the current dialog string, held next to its characters in textChars.
    */
   private int textLength;
   private char textChars[];

   /**
    * True from loadMap until the place-name banner ends; while true handleAction does not run, so
    * the player cannot act during the fade-in.
    */
   private boolean mapLoaded;
   /**
    * One counter shared by every timed screen, the story and dialog typing, and the screen shake.
    * Each user sets it back to 0 when it finishes, so the next one starts from zero.
    */
   private int frameCounter = 0;

   // ======== 主程序引用 ========
   private KillDemon_Demo owner;

   // ======== 字体 ========
   public static Font gameFont;
   /**
    * Width of one CJK character in gameFont, used as the fixed advance when text is typed one
    * character at a time.
    */
   public static int charWidth;
   public static int fontHeight;

   // ======== 状态机 ========
   public int screenState;
   /**
    * subState saved when the help screen opens; a value of 3 makes closing help return to play
    * instead of the menu.
    */
   public int prevScreen;
   /**
    * Sub-state of the play screen, read by drawGameFrame and handleAction.
    */
   public int subState;
   /**
    * Set to 12 when a purchase finds the bag full, so the message returns to the shop instead of
    * to play.
    */
   public int bagFullReturn;

   // ======== 偏移量 ========
   private int offsetX, offsetY;

   // ======== 提示文字 ========
   private String pressAnyKeyText = "请按任意键";
   private String loadingText = "读取数据...";
   private String pressHashText = "按#继续";

   // ======== 图片资源与存档 ========
   private ImageBank ui;
   /**
    * Source of saved stats and bag contents, used at startup, on new game, on save-and-quit and at
    * the end of the game.
    */
   private SaveData save;

   // ======== 方法 ========
   public KillDemonCanvas(KillDemon_Demo owner)
    {
        this.owner = owner;
        ui = new ImageBank();
        save = new SaveData();
        // Starts at 9 so the first paint draws "loading" and the next one, state 10, does the
        // blocking loads.
        screenState = 9;
        subState = 0;
        gameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Measured on a CJK character so a fixed step fits every character typed.
        charWidth = gameFont.charWidth('我');
        fontHeight = gameFont.getHeight();
        // Half the margin between the device screen and the 176x208 layout that all drawing uses.
        offsetX = (getWidth() - 176) / 2;
        offsetY = (getHeight() - 208) / 2;

        // The thread starts from the constructor, so repaints begin as soon as the canvas exists.
        startThread();
    }

    public void startThread()
    {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void run()
     {
        renderThread = Thread.currentThread();
        try
         {
            // Loops while this thread is still gameThread; the exit menu action sets gameThread to
            // null, which ends the loop after the current frame.
            while(renderThread == gameThread)
            {
               long startTime = System.currentTimeMillis();
               // serviceRepaints blocks until paint has run, so the time measured below includes
               // the whole frame.
               repaint();
                serviceRepaints();
                long elapsed = System.currentTimeMillis() - startTime;
                // Frames aim at 50 ms each: a frame that took 20 ms waits 30 more, while one that
                // ran over only yields.
                if(elapsed < 50L)
                {
                    // Object.wait requires the canvas monitor, hence the synchronized block.
                    synchronized(this)
                    {
                        wait(50L - elapsed);
                    }
                }
                else
                {
                    Thread.yield();
                }
            }
        }
        catch(InterruptedException e) { }
    }

    /**
     * Called when the canvas is hidden. Held direction flags are cleared so walking does not
     * continue on return. Screen and subState are kept so that '#' (keyCode 35) can restore them
     * from pause screen 13; hiding it again while paused keeps the ones saved first.
     */
    protected void hideNotify()
    {
        resetKeys();
        if(screenState != 13) {
            savedScreen = screenState;
            savedSub = subState;
        }
        screenState = 13;
        onResumeEvent();
    }

    public void onPauseEvent() {}

    public void onResumeEvent() {}

    public void paint(Graphics g)
    {
      // Every screen state both draws and advances itself, so a transition set here shows on the
      // next repaint.
      switch(screenState) {
         // ---- 标题画面 ----
         case 1: {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(ImageBank.titleImage, (176 - ImageBank.titleImage.getWidth()) / 2,
               (208 - ImageBank.titleImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            // The title shows for 31 frames, then its image is released before switching to the
            // prompt screen.
            frameCounter++;
            if(frameCounter > 30) {
               frameCounter = 0;
               ImageBank.titleImage = null;
               System.gc();
               screenState = 2;
            }
            break;
         }
         // ---- 按任意键 ----
         case 2: {
            g.setColor(0xFF0000);
            g.drawImage(ImageBank.logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.setFont(gameFont);
            g.drawString("试玩版", 0, 0, Graphics.TOP | Graphics.LEFT);
            // The prompt blinks: it is drawn while the counter is 1 to 4 and hidden for 5 to 11,
            // when the counter wraps to 0.
            frameCounter++;
            if(frameCounter < 5) {
               ui.drawOutlinedString(pressAnyKeyText, 0xFFFFFF,
                  (176 - gameFont.stringWidth(pressAnyKeyText)) / 2, 178, g);
            }
            if(frameCounter > 10) {
               frameCounter = 0;
            }
            break;
         }
         // ---- 游戏帧主分发 ----
         case 3: {
            drawGameFrame(g);
            break;
         }
         // ---- 菜单画面 ----
         case 4: {
            if(menuMode == 0) {
               g.drawImage(ImageBank.logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
               g.setColor(0xFF0000);
               g.setFont(gameFont);
               g.drawString("试玩版", 0, 0, Graphics.TOP | Graphics.LEFT);
               drawMainMenu(g);
            } else if(menuMode == 1) {
               drawOptionsMenu(g);
            }
            break;
         }
         // ---- 帮助画面 ----
         case 5: {
            drawHelpScreen(0, g);
            break;
         }
         // ---- 黑屏后回到标题 ----
         case 7: {
            g.setColor(0x000000);
            g.fillRect(0, 0, 176, 208);
            // Draws one black frame, then goes to the title prompt.
            screenState = 2;
            break;
         }
         // ---- 关于画面 ----
         case 8: {
            drawHelpScreen(1, g);
            break;
         }
         // ---- 初始化 ----
         case 9: {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 176, 208);
            g.setFont(gameFont);
            ui.drawOutlinedString(loadingText, 0xFFFFFF,
               (176 - gameFont.stringWidth(loadingText)) / 2,
               (208 - fontHeight) / 2, g);
            // The loading text is drawn in this frame and the heavy loads run in state 10, so the
            // text is on screen while they block.
            screenState = 10;
            break;
         }
         case 10: {
            // Image and save loading run inside paint, so the screen stays frozen until they
            // finish; afterwards the title is shown.
            ui.loadBaseImages();
            ui.loadCommonImages();
            loadHeroImages();
            loadGameData();
            screenState = 1;
            break;
         }
         // ---- 暂停画面 ----
         case 13: {
            g.setColor(0x000000);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xFFFFFF);
            g.drawString(pressHashText, (176 - gameFont.stringWidth(pressHashText)) / 2,
               (208 - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
            break;
         }
         default:
            break;
      }
    }

    public void handleMenuSelect()
    {
      // getMenuAction turns the cursor into an action number: the main menu gives 0 to 4 for its
      // five entries, and the options menu gives 5 (resume), 2 (help) or 7 (save and quit).
      if(getMenuAction() == 0) {
         ImageBank.logoImage = null;
         System.gc();
         screenState = 3;
         // subState 39 draws the board once, and state 5 then types the intro story before map 1
         // is loaded.
         subState = 39;
         save.loadRecord(1);
         for(int i = 0; i < 12; i++) {
            // -1 marks an empty bag cell.
            bagItems[i] = -1;
         }
         mapId = 0;
         loadStory();
         // initPlayerStats runs last and writes the starting values into stats, whatever the
         // earlier calls left there.
         initPlayerStats();
      } else if(getMenuAction() == 1) {
         ImageBank.logoImage = null;
         System.gc();
         screenState = 3;
         // statSaved is set to 1 by save-and-quit and back to 0 when the game is completed.
         // While it is 0, "continue" starts a new game instead.
         if(stats[statSaved] == 0) {
            subState = 39;
            save.loadRecord(1);
            for(int i = 0; i < 12; i++) {
               bagItems[i] = -1;
            }
            mapId = 0;
            loadStory();
            initPlayerStats();
         } else {
            // With a save present, play resumes on map 1 at (180,180); subState 0 fades out and
            // loads the map.
            subState = 0;
            mapId = 1;
            stats[statX] = 180;
            stats[statY] = 180;
         }
      } else if(getMenuAction() == 8) {
         prevScreen = subState;
         screenState = 6;
      } else if(getMenuAction() == 2) {
         // Remembering subState lets the back key return to play when help was opened from the
         // in-game options.
         prevScreen = subState;
         if(screenState == 4) {
            screenState = 5;
         }
      } else if(getMenuAction() == 3) {
         screenState = 8;
      } else if(getMenuAction() == 5) {
         // Resume closes the options menu; subState is still 3, so play continues.
         screenState = 3;
      } else if(getMenuAction() == 9) {
         subState = 0;
         menuMode = 0;
         screenState = 4;
      } else if(getMenuAction() == 6) {
         if(pauseState == 0) {
            pauseState = 1;
            onPauseEvent();
         } else {
            onResumeEvent();
            pauseState = 0;
         }
      } else if(getMenuAction() == 7) {
         onResumeEvent();
         screenState = 3;
         // statSaved is set before saving, so "continue" finds a save flagged as present.
         stats[statSaved] = 1;
         save.saveRecord(stats, bagItems);
         // Frees this map's images before the logo is loaded back for the title prompt.
         unloadLevel();
         ui.loadLogoImage();
         subState = 0;
         menuMode = 0;
         screenState = 2;
      } else if(getMenuAction() == 4) {
         onResumeEvent();
         // Ends the repaint loop before the application exits.
         gameThread = null;
         owner.exitApp();
      }
    }

    public void keyPressed(int keyCode)
    {
      // On the title prompt any key opens the main menu and does nothing else.
      if(screenState == 2) {
         menuMode = 0;
         screenState = 4;
         return;
      }
      switch(keyCode) {
         // Key code -7 acts as back: options to play, an open panel to play, help or about to the
         // menu or to play.
         case -7: {
            if(screenState == 4 && (menuMode == 1 || menuMode == 2)) {
               screenState = 3;
               subState = 3;
               break;
            }
            if(screenState == 3) {
               // Only the stats, bag, quest and shop panels close this way; other sub-states
               // ignore the key.
               if(subState == 9 || subState == 10 || subState == 12 || subState == 11) {
                  subState = 3;
               }
               break;
            }
            if(screenState == 6) {
               screenState = 4;
            } else if(screenState == 5) {
               if(prevScreen != 3) {
                  screenState = 4;
               } else {
                  screenState = 3;
                  subState = 3;
               }
               // Resets the scroll so help opens at the top next time.
               scrollY = 20;
            } else if(screenState == 8) {
               screenState = 4;
               scrollY = 20;
            }
            break;
         }
         // Key code -6 confirms: menu choices, the options menu in play, skipping the story, and
         // the shop and bag actions.
         case -6: {
            if(screenState == 4) {
               handleMenuSelect();
            } else if(screenState == 3) {
               // The options menu opens only during normal play after the place-name banner has
               // gone.
               if(subState == 3 && !mapLoaded) {
                  menuMode = 1;
                  screenState = 4;
               } else if(subState == 5) {
                  // Skipping the story resets its typing cursor and fade bars so the next fade
                  // starts clean, then goes straight to loading map 1.
                  storyIndex = 0;
                  textCharX = 12;
                  textCharY = 16;
                  fadeY = 0;
                  fadeBottomY = 208;
                  subState = 0;
                  mapId = 1;
                  storyText = null;
                  System.gc();
               } else if(subState == 13) {
                  confirmShopMenu();
               } else if(subState == 10) {
                  useBagItem();
               } else if(subState == 12) {
                  tradeShopItem();
               }
            }
            break;
         }
         // '#' (key code 35) leaves the pause screen and restores the saved screen and sub-state.
         case 35: {
            if(screenState == 13) {
               screenState = savedScreen;
               subState = savedSub;
               onPauseEvent();
               // State 31 draws only the next character of a dialog each frame, on top of what is
               // already on screen. The pause screen has painted over the board, so state 46
               // redraws the scene and an empty board first.
               if(subState == 31) {
                  subState = 46;
               }
            }
            break;
         }
         // Number keys: '0' bag, '1' skill, '3' quest done, '7' stats, '9' quest panel;
         // handleAction consumes them.
         case 48: keyBagPressed = true; break;
         case 49: keySkillPressed = true; break;
         case 51: keyQuestDonePressed = true; break;
         case 55: keyStatsPressed = true; break;
         case 57: keyQuestPressed = true; break;
         default: break;
      }
      // getGameAction codes: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE.
      switch(getGameAction(keyCode)) {
         case 5: {
            keyRightHeld = true;
            // Left and right move the main-menu cursor, but only while menuMode is 0.
            if(screenState == 4) {
               selectMainDown();
            }
            break;
         }
         case 6: {
            keyDownHeld = true;
            if(screenState == 4) {
               // Up and down move the options cursor, and on help and about screens they scroll.
               optionsDown();
            } else if(screenState == 5) {
               // Scrolling stops once the text has moved up far enough: with a 12 px font the
               // floor for help is -18*12+208 = -8.
               if(scrollY > -18 * fontHeight + 208) {
                  scrollY -= fontHeight;
               }
            } else if(screenState == 8) {
               if(scrollY > -14 * fontHeight + 208) {
                  scrollY -= fontHeight;
               }
            }
            break;
         }
         case 8: { keyFireHeld = true; break; }
         case 2: {
            keyLeftHeld = true;
            if(screenState == 4) {
               selectMainUp();
            }
            break;
         }
         case 1: {
            keyUpHeld = true;
            if(screenState == 4) {
               optionsUp();
            } else if(screenState == 5) {
               // 20 is the starting position, so scrolling up stops at the first line.
               if(scrollY < 20) {
                  scrollY += fontHeight;
               }
            } else if(screenState == 8) {
               if(scrollY < 20) {
                  scrollY += fontHeight;
               }
            }
            break;
         }
         default: break;
      }
    }

    public void keyReleased(int keyCode)
    {
      // Releasing only clears flags; nothing else reacts to a release.
      switch(keyCode) {
         case 48: keyBagPressed = false; break;
         case 57: keyQuestPressed = false; break;
         case 55: keyStatsPressed = false; break;
         case 49: keySkillPressed = false; break;
         case 51: keyQuestDonePressed = false; break;
         default: break;
      }
      switch(getGameAction(keyCode)) {
         case 5: { keyRightHeld = false; break; }
         case 6: { keyDownHeld = false; break; }
         case 8: { keyFireHeld = false; break; }
         case 2: { keyLeftHeld = false; break; }
         case 1: { keyUpHeld = false; break; }
         default: break;
      }
    }

    private boolean fadeScreen(int direction, Graphics g)
    {
      g.setColor(0x000000);
      // Direction 0 closes: both bars grow 4 px per frame until they meet at 104, which takes 26
      // frames from fully open, and the call after that returns true. Direction 1 opens them the
      // same way. The caller draws the scene first, so the bars cover it.
      if(direction == 0) {
         if(fadeY >= 104) {
            return true;
         }
         fadeY += 4;
         g.fillRect(0, 0, 176, fadeY);
         if(fadeBottomY > 104) {
            fadeBottomY -= 4;
         }
         g.fillRect(0, fadeBottomY, 176, 104);
      } else {
         if(fadeY <= 0) {
            return true;
         }
         fadeY -= 4;
         g.fillRect(0, 0, 176, fadeY);
         if(fadeBottomY < 208) {
            fadeBottomY += 4;
         }
         g.fillRect(0, fadeBottomY, 176, 104);
      }
      return false;
    }

    private void loadHeroImages()
    {
        ui.loadHeroImages(true);
    }

    private void loadGameData()
    {
        // The stats and bag arrays are replaced by the ones the save object returns, so all later
        // reads and writes go to those arrays.
        save.loadRecord(0);
        stats = save.getLevelStats();
        bagItems = save.getBagItems();
    }

    private void loadLevel()
    {
        // The map loads before the images; all four calls depend on mapId already being the new
        // map.
        loadMap();
        ui.loadSceneImages(mapId, true);
        ui.loadGameImages(mapId, true);
        ui.loadEnemyImages(mapId, true);
    }

    private void unloadLevel()
    {
        // Releases the images of whichever map mapId names at the time of the call.
        ui.loadSceneImages(mapId, false);
        ui.loadGameImages(mapId, false);
        ui.loadEnemyImages(mapId, false);
    }

    private void loadMap()
    {
      // Every map is 20x20 tiles of 20 px, 400x400 pixels, which the camera limits in drawMap
      // assume.
      int mapCols = 20;
      int mapRows = 20;
      mapTiles = new int[mapRows][mapCols];
      mapCollision = new int[mapRows][mapCols];
      int objectLayer[][] = new int[mapRows][mapCols];
      bossSeen = false;
      try {
         // The file holds 400 tile bytes and then 400 object bytes, row by row. Each byte is
         // stored one higher than its value, so 0 becomes -1.
         InputStream stream = getClass().getResourceAsStream("/s" + String.valueOf(mapId) + ".dat");
         for(int r = 0; r < mapRows; r++) {
            for(int c = 0; c < mapCols; c++) {
               mapTiles[r][c] = stream.read() - 1;
            }
         }
         for(int r = 0; r < mapRows; r++) {
            for(int c = 0; c < mapCols; c++) {
               objectLayer[r][c] = stream.read() - 1;
            }
         }
         stream.close();
      } catch(Exception e) {
         System.out.println("cann't read map file ");
      }

      // 怪物属性表: 生命, 攻击, 防御
      int mon1Hp = 300;
      // Each monster type is stronger than the last: HP by 30%, attack by 20%, defence by 10%, all
      // with integer division. HP runs 300, 390, 507, 659, 856, 1112, and attack runs 80, 96, 115,
      // 138, 165, 198.
      int mon2Hp = mon1Hp + mon1Hp * 30 / 100;
      int mon3Hp = mon2Hp + mon2Hp * 30 / 100;
      int mon4Hp = mon3Hp + mon3Hp * 30 / 100;
      int mon5Hp = mon4Hp + mon4Hp * 30 / 100;
      int mon6Hp = mon5Hp + mon5Hp * 30 / 100;
      int mon1Atk = 80;
      int mon2Atk = mon1Atk + mon1Atk * 20 / 100;
      int mon3Atk = mon2Atk + mon2Atk * 20 / 100;
      int mon4Atk = mon3Atk + mon3Atk * 20 / 100;
      int mon5Atk = mon4Atk + mon4Atk * 20 / 100;
      int mon6Atk = mon5Atk + mon5Atk * 20 / 100;
      // Defence grows with the player's level at load time. At statLevel 5 it runs 45, 49, 53,
      // 58, 63, 69.
      int mon1Def = 20 + 5 * stats[statLevel];
      int mon2Def = mon1Def + mon1Def * 10 / 100;
      int mon3Def = mon2Def + mon2Def * 10 / 100;
      int mon4Def = mon3Def + mon3Def * 10 / 100;
      int mon5Def = mon4Def + mon4Def * 10 / 100;
      int mon6Def = mon5Def + mon5Def * 10 / 100;

      // Row 0 is kept for the player, so map objects start at row 1.
      int spriteCount = 1;
      int npcSlot = 0;
      // Moves the marker boxes off the map so stale ones from the last map cannot match the probe.
      for(int i = 0; i < 10; i++) {
         npcRects[i][idxX] = -1000;
         npcRects[i][idxY] = -1000;
      }
      for(int e = 0; e < 20; e++) {
         effects[e][effectActive] = 0;
      }
      for(int r = 0; r < mapRows; r++) {
         for(int c = 0; c < mapCols; c++) {
            // ---- 碰撞图生成 ----
            if(mapId <= 2) {
               if(mapTiles[r][c] >= 4 && mapTiles[r][c] <= 28) {
                  mapCollision[r][c] = 18; // 可通行
               } else {
                  mapCollision[r][c] = 17; // 阻挡
               }
               if(mapTiles[r][c] == 24) mapCollision[r][c] = 17;
               if(mapTiles[r][c] > 24 && mapTiles[r][c] < 29) mapCollision[r][c] = 18;
               if(mapId == 1) {
                  // Fixed blocked cells on map 1; they are rewritten for every cell of the loop,
                  // and cells processed later can still overwrite them.
                  mapCollision[3][3] = 17;
                  mapCollision[5][17] = 17;
                  mapCollision[16][8] = 17;
                  mapCollision[13][18] = 17;
               }
            } else if(mapId >= 3 && mapId <= 4) {
               if(mapTiles[r][c] >= 14 && mapTiles[r][c] <= 37) {
                  mapCollision[r][c] = 18;
               } else {
                  mapCollision[r][c] = 17;
               }
            } else if(mapId >= 5 && mapId <= 6) {
               if(mapTiles[r][c] >= 8 && mapTiles[r][c] <= 29) {
                  mapCollision[r][c] = 18;
               } else {
                  mapCollision[r][c] = 17;
               }
               if(mapId == 5) {
                  mapCollision[5][3] = 17;
                  mapCollision[15][13] = 17;
               }
            } else if(mapId > 6) {
               if(mapTiles[r][c] < 16) {
                  mapCollision[r][c] = 17;
               } else {
                  mapCollision[r][c] = 18;
               }
            }

            // ---- 物体层解析 ----
            int tile = objectLayer[r][c];
            // Object codes 49 to 53 and 54 place the six monster kinds with strength rising from
            // type 0 to 5. Their top-left is the tile corner raised 4 px, so a monster on tile
            // (3,5) starts at (100,56).
            if(tile == 49) {
               sprites[spriteCount][spriteX] = c * 20;
               sprites[spriteCount][spriteY] = r * 20 - 4;
               sprites[spriteCount][spriteW] = 22;
               sprites[spriteCount][spriteH] = 30;
               sprites[spriteCount][spriteDir] = 0;
               sprites[spriteCount][spriteState] = 1;
               sprites[spriteCount][spriteType] = 0;
               sprites[spriteCount][spriteHp] = mon1Hp;
               sprites[spriteCount][spriteAttack] = mon1Atk;
               sprites[spriteCount][spriteDefense] = mon1Def;
               spriteCount++;
            } else if(tile == 54) {
               sprites[spriteCount][spriteX] = c * 20;
               sprites[spriteCount][spriteY] = r * 20 - 4;
               sprites[spriteCount][spriteW] = 16;
               sprites[spriteCount][spriteH] = 26;
               sprites[spriteCount][spriteDir] = 0;
               sprites[spriteCount][spriteState] = 1;
               sprites[spriteCount][spriteType] = 1;
               sprites[spriteCount][spriteHp] = mon2Hp;
               sprites[spriteCount][spriteAttack] = mon2Atk;
               sprites[spriteCount][spriteDefense] = mon2Def;
               spriteCount++;
            } else if(tile == 50) {
               sprites[spriteCount][spriteX] = c * 20;
               sprites[spriteCount][spriteY] = r * 20 - 4;
               sprites[spriteCount][spriteW] = 24;
               sprites[spriteCount][spriteH] = 28;
               sprites[spriteCount][spriteDir] = 0;
               sprites[spriteCount][spriteState] = 1;
               sprites[spriteCount][spriteType] = 2;
               sprites[spriteCount][spriteHp] = mon3Hp;
               sprites[spriteCount][spriteAttack] = mon3Atk;
               sprites[spriteCount][spriteDefense] = mon3Def;
               spriteCount++;
            } else if(tile == 51) {
               sprites[spriteCount][spriteX] = c * 20;
               sprites[spriteCount][spriteY] = r * 20 - 4;
               sprites[spriteCount][spriteW] = 25;
               sprites[spriteCount][spriteH] = 24;
               sprites[spriteCount][spriteDir] = 0;
               sprites[spriteCount][spriteState] = 1;
               sprites[spriteCount][spriteType] = 3;
               sprites[spriteCount][spriteHp] = mon4Hp;
               sprites[spriteCount][spriteAttack] = mon4Atk;
               sprites[spriteCount][spriteDefense] = mon4Def;
               spriteCount++;
            } else if(tile == 52) {
               sprites[spriteCount][spriteX] = c * 20;
               sprites[spriteCount][spriteY] = r * 20 - 4;
               sprites[spriteCount][spriteW] = 24;
               sprites[spriteCount][spriteH] = 28;
               sprites[spriteCount][spriteDir] = 0;
               sprites[spriteCount][spriteState] = 1;
               sprites[spriteCount][spriteType] = 4;
               sprites[spriteCount][spriteHp] = mon5Hp;
               sprites[spriteCount][spriteAttack] = mon5Atk;
               sprites[spriteCount][spriteDefense] = mon5Def;
               spriteCount++;
            } else if(tile == 53) {
               sprites[spriteCount][spriteX] = c * 20;
               sprites[spriteCount][spriteY] = r * 20 - 4;
               sprites[spriteCount][spriteW] = 28;
               sprites[spriteCount][spriteH] = 26;
               // Direction 52 is "down" in the boss row of spriteAnimTable. State -1 matches no
               // branch of updateBoss, so the boss stays put until a script sets its state.
               sprites[spriteCount][spriteDir] = 52;
               sprites[spriteCount][spriteMoveMode] = 1;
               sprites[spriteCount][spriteMoveSpeed] = 2;
               sprites[spriteCount][spriteState] = -1;
               sprites[spriteCount][spriteType] = 5; // Boss
               sprites[spriteCount][spriteHp] = mon6Hp;
               sprites[spriteCount][spriteAttack] = mon6Atk;
               // The boss shot's damage base is half its attack: 198*50/100 = 99.
               bossShotDamage = mon6Atk * 50 / 100;
               sprites[spriteCount][spriteDefense] = mon6Def;
               spriteCount++;
            } else if(tile == 55) {
               sprites[spriteCount][spriteX] = c * 20 - 1;
               sprites[spriteCount][spriteY] = r * 20 - 8;
               sprites[spriteCount][spriteW] = 17;
               sprites[spriteCount][spriteH] = 23;
               sprites[spriteCount][spriteType] = 7;
               spriteCount++;
               // NPCs block the tile they stand on.
               mapCollision[r][c] = 17;
            } else if(tile == 56) {
               sprites[spriteCount][spriteX] = c * 20 - 1;
               sprites[spriteCount][spriteY] = r * 20 - 8;
               sprites[spriteCount][spriteW] = 18;
               sprites[spriteCount][spriteH] = 24;
               sprites[spriteCount][spriteType] = 8;
               spriteCount++;
               mapCollision[r][c] = 17;
            } else if(tile == 57) {
               sprites[spriteCount][spriteX] = c * 20 - 1;
               sprites[spriteCount][spriteY] = r * 20 - 8;
               sprites[spriteCount][spriteW] = 17;
               sprites[spriteCount][spriteH] = 22;
               sprites[spriteCount][spriteType] = 9;
               spriteCount++;
               mapCollision[r][c] = 17;
            } else if(tile == 59) {
               sprites[spriteCount][spriteX] = c * 20 - 1;
               sprites[spriteCount][spriteY] = r * 20 - 8;
               sprites[spriteCount][spriteW] = 18;
               sprites[spriteCount][spriteH] = 24;
               sprites[spriteCount][spriteType] = 10;
               spriteCount++;
               mapCollision[r][c] = 17;
            } else if(tile == 61) {
               sprites[spriteCount][spriteX] = c * 20 - 1;
               sprites[spriteCount][spriteY] = r * 20 - 8;
               sprites[spriteCount][spriteW] = 17;
               sprites[spriteCount][spriteH] = 24;
               sprites[spriteCount][spriteType] = 11;
               spriteCount++;
               mapCollision[r][c] = 17;
            } else if(tile == 45) {
               // The house is 60x60 drawn from one tile left and two up, and blocks the tile and
               // its five neighbours on that row and the row above, so it needs a neighbour tile
               // on each side and one above.
               sprites[spriteCount][spriteX] = c * 20 - 20;
               sprites[spriteCount][spriteY] = r * 20 - 40;
               sprites[spriteCount][spriteW] = 60;
               sprites[spriteCount][spriteH] = 60;
               sprites[spriteCount][spriteType] = 12;
               spriteCount++;
               mapCollision[r][c] = 17;
               mapCollision[r][c - 1] = 17;
               mapCollision[r][c + 1] = 17;
               mapCollision[r - 1][c] = 17;
               mapCollision[r - 1][c - 1] = 17;
               mapCollision[r - 1][c + 1] = 17;
            } else if(tile == 46) {
               sprites[spriteCount][spriteX] = c * 20 - 2;
               sprites[spriteCount][spriteY] = r * 20 - 14;
               sprites[spriteCount][spriteW] = 25;
               sprites[spriteCount][spriteH] = 30;
               sprites[spriteCount][spriteType] = 13;
               spriteCount++;
               mapCollision[r][c] = 17;
            } else if(tile == 47) {
               sprites[spriteCount][spriteX] = c * 20 - 2;
               sprites[spriteCount][spriteY] = r * 20 - 14;
               sprites[spriteCount][spriteW] = 25;
               sprites[spriteCount][spriteH] = 33;
               sprites[spriteCount][spriteType] = 14;
               spriteCount++;
               mapCollision[r][c] = 17;
            } else if(tile == 63) {
               sprites[spriteCount][spriteX] = c * 20 + 2;
               sprites[spriteCount][spriteY] = r * 20 - 3;
               sprites[spriteCount][spriteW] = 15;
               sprites[spriteCount][spriteH] = 15;
               sprites[spriteCount][spriteState] = 0;
               sprites[spriteCount][spriteType] = 15;
               spriteCount++;
               // Boxes get collision 15 so they block walking until updateBreakable sets the cell
               // back to 18.
               mapCollision[r][c] = 15;
            } else if(tile == 64) {
               sprites[spriteCount][spriteX] = c * 20 + 2;
               sprites[spriteCount][spriteY] = r * 20;
               sprites[spriteCount][spriteW] = 15;
               sprites[spriteCount][spriteH] = 15;
               sprites[spriteCount][spriteType] = 16;
               sprites[spriteCount][spriteArg] = objectLayer[r][c] - 64;
               spriteCount++;
               mapCollision[r][c] = 17;
            } else if(tile >= 112 && tile < 128) {
               sprites[spriteCount][spriteX] = c * 20;
               sprites[spriteCount][spriteY] = r * 20;
               sprites[spriteCount][spriteW] = 20;
               sprites[spriteCount][spriteH] = 20;
               sprites[spriteCount][spriteType] = 17;
               // Warp codes 112 to 127 give target maps 1 to 16 in spriteArg.
               sprites[spriteCount][spriteArg] = objectLayer[r][c] - 111;
               spriteCount++;
            } else if(tile >= 65 && tile < 112) {
               npcRects[npcSlot][idxX] = c * 20;
               npcRects[npcSlot][idxY] = r * 20;
               // Codes 65 to 111 become markers with type 1 to 47; the script loaded for a marker
               // is entry type-1.
               npcRects[npcSlot][idxType] = objectLayer[r][c] - 64;
               npcRects[npcSlot][idxAct] = 1;
               npcSlot++;
            }
         }
      }
      System.gc();
      mapLoaded = true;
      // Ten rows after the objects form the projectile pool. sprites has 60 rows, so a map can
      // hold at most 49 objects.
      spriteStart = spriteCount;
      spriteEnd = spriteCount + 10;
      for(int i = spriteStart; i < spriteEnd; i++) {
         // Type 21 with state 10 marks a free projectile slot; the spawn functions look only for
         // state 10.
         sprites[i][spriteType] = 21;
         sprites[i][spriteState] = 10;
      }
      // The script arrays have 12 slots, so a map needs no more than 12 markers. updateNpc and
      // checkWarp pick slots 0 to 4 directly, so those NPCs run the scripts of the first markers
      // in map-file order.
      npcCount = npcSlot;
      for(int i = 0; i < npcCount; i++) {
         // Script number n is loaded as entry n-1 of /sss.dat into the slot with the marker's own
         // index, which is the slot checkMarkers runs.
         loadScript(i, npcRects[i][idxType] - 1);
      }
      // The player row is filled in last, after all objects are placed.
      setupPlayerSprite();
      onMapLoaded();
    }

   // ======== 绘制游戏帧 ========
   private void drawGameFrame(Graphics g)
   {
      // Input runs only while the player is alive (state below 7 and HP above 0) and after the
      // arrival banner.
      if(stats[statState] < 7 && stats[statHp] > 0 && !mapLoaded) {
         handleAction(g);
      }
      switch(subState) {
         // ---- 渐入黑场后加载场景 ----
         case 0: {
            // Waits for the fade to close before switching maps.
            if(fadeScreen(0, g)) {
               // mapId 0 means a new game: show the story instead of loading a map.
               if(mapId == 0) {
                  subState = 5;
                  ui.drawFullBoard(g);
                  break;
               }
               unloadLevel();
               subState = 1;
            }
            break;
         }
         case 1: {
            ui.drawFullBoard(g);
            g.setFont(gameFont);
            ui.drawOutlinedString(loadingText, 0xFFFFFF,
               (176 - gameFont.stringWidth(loadingText)) / 2, 94, g);
            // The loading text shows this frame, and the blocking load runs in state 2 on the next
            // one.
            subState = 2;
            break;
         }
         case 2: {
            loadLevel();
            // Arrivals always face down.
            stats[statDir] = 56;
            subState = 3;
            onPauseEvent();
            break;
         }
         // ---- 游戏进行中 ----
         case 3: {
            // Sorting uses the camera from the previous frame, since drawMap recomputes it
            // afterwards.
            sortDrawOrder();
            drawMap(stats[statX], stats[statY], g);
            drawSprites(g);
            // Scene first, then the opening fade bars; the HUD, effects and marker checks start
            // only once the fade is fully open.
            if(fadeScreen(1, g)) {
               // The first time the fade opens after a load, the place-name banner shows before
               // play begins.
               if(mapLoaded) {
                  subState = 8;
               } else {
                  drawEffects(g);
                  checkMarkers();
               }
               drawBar(g);
            }
            break;
         }
         // ---- 执行脚本 ----
         case 4: {
            // Runs one script instruction per frame; instructions that start a wait change
            // subState and return here once it ends.
            runScript(pendingScript, g);
            break;
         }
         // ---- 剧情 ----
         case 5: {
            // The story returns true once every character has been typed; the game then loads map
            // 1 with the fade bars reset.
            if(drawStory(g)) {
               mapId = 1;
               fadeY = 0;
               fadeBottomY = 208;
               subState = 0;
               storyText = null;
               System.gc();
            }
            break;
         }
         // ---- 显示场景名称 ----
         case 8: {
            drawDestination(0, 0, g);
            frameCounter++;
            if(frameCounter > 20) {
               frameCounter = 0;
               // Clearing mapLoaded lets handleAction run again.
               mapLoaded = false;
               subState = 3;
            }
            break;
         }
         // ---- 属性面板 ----
         case 9: {
            drawStats(g);
            break;
         }
         // ---- 物品面板 ----
         case 10: {
            drawBagPanel(g);
            break;
         }
         // ---- 任务面板 ----
         case 11: {
            drawQuestScreen(g);
            break;
         }
         // ---- 商店买卖 ----
         case 12: {
            drawShopScreen(shopMode, g);
            break;
         }
         // ---- 商店菜单 ----
         case 13: {
            drawSceneActors(stats[statX], stats[statY], g);
            drawShopMenu(g);
            break;
         }
         // ---- 路牌目的地 ----
         case 14: {
            // Signpost banner, 21 frames long.
            drawDestination(destinationId, 1, g);
            frameCounter++;
            if(frameCounter > 20) {
               frameCounter = 0;
               subState = 3;
            }
            break;
         }
         case 17: {
            frameCounter++;
            // The timed messages each show for 11 frames on the shared counter and then return to
            // their caller.
            ui.drawCenteredMessage("没有足够金钱！", g);
            if(frameCounter > 10) {
               frameCounter = 0;
               subState = 12;
            }
            break;
         }
         case 19: {
            frameCounter++;
            ui.drawCenteredMessage("白痴啊这个也卖！", g);
            if(frameCounter > 10) {
               frameCounter = 0;
               subState = 12;
            }
            break;
         }
         case 25: {
            frameCounter++;
            ui.drawCenteredMessage("背包已满！", g);
            if(frameCounter > 10) {
               frameCounter = 0;
               // A bag that fills during a purchase returns to the shop; one that fills from a
               // drop returns to play.
               if(bagFullReturn == 12) {
                  subState = bagFullReturn;
                  bagFullReturn = 0;
                  break;
               }
               subState = 3;
            }
            break;
         }
         // ---- 升级 ----
         case 28: {
            frameCounter++;
            ui.drawCenteredMessage("升级啦！", g);
            if(frameCounter > 10) {
               frameCounter = 0;
               subState = 3;
            }
            break;
         }
         // ---- 获得道具 ----
         case 29: {
            frameCounter++;
            // statRewardId was set by spawnRandomItem just before this state began.
            ui.drawCenteredMessage("获得" + itemNames[stats[statRewardId]], g);
            if(frameCounter > 10) {
               frameCounter = 0;
               subState = 3;
            }
            break;
         }
         // ---- 任务完成 ----
         case 30: {
            frameCounter++;
            ui.drawCenteredMessage("完成任务！", g);
            if(frameCounter > 20) {
               frameCounter = 0;
               // Clearing the flag lets later drops show their message again.
               questDoneFlag = false;
               subState = 3;
            }
            break;
         }
         // ---- 对话逐字显示 ----
         case 31: {
            // When the dialog is fully typed, control goes back to the script.
            if(drawScrollText(g)) {
               subState = 4;
            }
            break;
         }
         // ---- 短消息 ----
         case 32: {
            frameCounter++;
            drawSceneActors(stats[statX], stats[statY], g);
            // Draws the scene under the message; the script resumes after 11 frames.
            ui.drawCenteredMessage(dialogText, g);
            if(frameCounter > 10) {
               frameCounter = 0;
               dialogText = null;
               subState = 4;
            }
            break;
         }
         // ---- 镜头移动 ----
         case 33: {
            // Camera pan. The focus moves 4 px per frame toward the targets set by the script,
            // and the pan stops once both are within 4 px: from 100 toward 130 the focus stops at
            // 128.
            drawSceneActors(focusX, focusY, g);
            if(panTargetY > focusY) {
               focusY += 4;
            }
            if(panTargetY < focusY) {
               focusY -= 4;
            }
            if(panTargetX > focusX) {
               focusX += 4;
            }
            if(panTargetX < focusX) {
               focusX -= 4;
            }
            if(Math.abs(panTargetX - focusX) < 4
               && Math.abs(panTargetY - focusY) < 4) {
               subState = 4;
            }
            break;
         }
         // ---- 脚本控制玩家水平移动 ----
         case 34: {
            // Scripted walk: walking state and speed 2 toward the facing that opcode -22 set, with
            // updatePlayer doing the moving and collision through drawSceneActors.
            stats[statState] = 1;
            if(stats[statDir] == 0) {
               stats[statVelocity] = -2;
            }
            if(stats[statDir] == 28) {
               stats[statVelocity] = 2;
            }
            drawSceneActors(stats[statX], stats[statY], g);
            // Stops within 4 px because steps are 2 px and slides can shift the player off an
            // exact multiple.
            if(Math.abs(stats[statX] - scriptTargetX) < 4) {
               stats[statState] = 0;
               subState = 4;
            }
            break;
         }
         // ---- 脚本控制玩家垂直移动 ----
         case 35: {
            stats[statState] = 1;
            if(stats[statDir] == 84) {
               stats[statVelocity] = -2;
            }
            if(stats[statDir] == 56) {
               stats[statVelocity] = 2;
            }
            drawSceneActors(stats[statX], stats[statY], g);
            if(Math.abs(stats[statY] - scriptTargetY) < 4) {
               stats[statState] = 0;
               subState = 4;
            }
            break;
         }
         // ---- 镜头停留 ----
         case 36: {
            // Camera hold: the view stays on the focus point for 21 frames.
            frameCounter++;
            drawSceneActors(focusX, focusY, g);
            if(frameCounter > 20) {
               frameCounter = 0;
               subState = 4;
            }
            break;
         }
         // ---- 英雄死亡 ----
         case 37: {
            frameCounter++;
            ui.drawCenteredMessage("你已失去生命！", g);
            if(frameCounter > 20) {
               frameCounter = 0;
               // The death message returns the player to map 1 through a normal load.
               stats[statState] = 0;
               mapId = 1;
               subState = 0;
            }
            break;
         }
         case 39: {
            ui.drawFullBoard(g);
            subState = 5;
            break;
         }
         // ---- 通关 ----
         case 40: {
            // After 31 frames this clears statSaved, so the next "continue" starts a new game,
            // and returns to the title prompt.
            frameCounter++;
            g.setColor(0x808080);
            g.fillRect(0, 0, 176, 208);
            ui.drawCenteredMessage("恭喜你完成游戏!", g);
            if(frameCounter > 30) {
               frameCounter = 0;
               unloadLevel();
               save.loadRecord(1);
               stats[statSaved] = 0;
               ui.loadLogoImage();
               subState = 0;
               menuMode = 0;
               screenState = 2;
            }
            break;
         }
         // ---- 游戏结束 ----
         case 41: {
            // Game over waits for the fade to close, then shows the message for 31 frames.
            if(fadeScreen(0, g)) {
               frameCounter++;
               g.setColor(0x808080);
               g.fillRect(0, 0, 176, 208);
               ui.drawCenteredMessage("游戏结束", g);
               if(frameCounter > 30) {
                  frameCounter = 0;
                  onResumeEvent();
                  unloadLevel();
                  // Resets the position, keys, quest flags and bag, and recalcStats refills HP and
                  // MP at the current level, then reloads the town.
                  stats[statX] = 180;
                  stats[statY] = 180;
                  stats[statDir] = 56;
                  stats[statState] = 0;
                  stats[statDoorKeyA] = 0;
                  stats[statDoorKeyB] = 0;
                  stats[statBagFlag] = 0;
                  stats[statTmp3] = 0;
                  for(int i = 0; i < 12; i++) {
                     bagItems[i] = -1;
                  }
                  itemCooldown = false;
                  recalcStats();
                  mapId = 1;
                  subState = 0;
               }
            }
            break;
         }
         // ---- 暂停恢复后重绘对话框 ----
         case 46: {
            // Redraws the scene and an empty board, then resumes typing in 31.
            drawSceneActors(stats[statX], stats[statY], g);
            ui.drawMissionBoard(g);
            subState = 31;
            break;
         }
         default:
            break;
      }
   }

    private void handleAction(Graphics g)
    {
      // In play, FIRE arms the NPC, signpost and marker checks, and attacks. Attacks and skills
      // are disabled on maps 1 and 5.
      if(keyFireHeld) {
         if(subState == 3) {
            // Each flag is armed for this frame; the NPC and signpost checks run inside
            // drawSprites, and markers are checked after the fade.
            if(!npcCheckFlag) npcCheckFlag = true;
            if(!signpostCheckFlag) signpostCheckFlag = true;
            if(!markerCheckFlag) markerCheckFlag = true;
            if(mapId != 1 && mapId != 5) {
               tryAttackNearby();
            }
         } else if(subState == 31) {
            // FIRE during typing skips the rest of the dialog and hands control back to the script
            // at once.
            textIndex = 0;
            textX2 = 12;
            textY2 = 166;
            subState = 4;
         } else if(subState == 13) {
            confirmShopMenu();
         } else if(subState == 9) {
            subState = 3;
         } else if(subState == 10) {
            useBagItem();
         } else if(subState == 12) {
            tradeShopItem();
         }
         // Clearing the flag makes FIRE act once per press, even while held.
         keyFireHeld = false;
      } else if(keyLeftHeld) {
         if(subState == 3) {
            stats[statDir] = 0;
            stats[statState] = 1;
            // Walking left: velocity -4, attack origin 12 px left at chest height, and any skill
            // shot flies left at 6 px per frame.
            stats[statVelocity] = -4;
            stats[statAtkX] = stats[statX] - 12;
            stats[statAtkY] = stats[statY] + 16;
            stats[statAtkVx] = -6;
            stats[statAtkVy] = 0;
            // The NPC probe sits just past the left edge of the player.
            playerHitX = stats[statX] - 12;
            playerHitY = stats[statY] + 16;
         } else if(subState == 10) {
            selectPrevBagItem();
            // In panels the arrow is cleared after one step, so each press moves the cursor one
            // cell.
            keyLeftHeld = false;
         } else if(subState == 12) {
            selectPrevShopItem();
            keyLeftHeld = false;
         }
      } else if(keyRightHeld) {
         if(subState == 3) {
            stats[statDir] = 28;
            stats[statState] = 1;
            stats[statVelocity] = 4;
            stats[statAtkX] = stats[statX] + 20;
            stats[statAtkY] = stats[statY] + 16;
            stats[statAtkVx] = 6;
            stats[statAtkVy] = 0;
            playerHitX = stats[statX] + stats[statWidth];
            playerHitY = stats[statY] + 16;
         } else if(subState == 10) {
            selectNextBagItem();
            keyRightHeld = false;
         } else if(subState == 12) {
            selectNextShopItem();
            keyRightHeld = false;
         }
      } else if(keyUpHeld) {
         if(subState == 3) {
            stats[statDir] = 84;
            stats[statState] = 1;
            stats[statVelocity] = -4;
            stats[statAtkX] = stats[statX] + 1;
            stats[statAtkY] = stats[statY] - 8;
            stats[statAtkVx] = 0;
            stats[statAtkVy] = -6;
            playerHitX = stats[statX];
            playerHitY = stats[statY] + 16 - 14;
         } else if(subState == 10) {
            selectBagRowUp();
            keyUpHeld = false;
         } else if(subState == 12) {
            selectShopRowUp();
            keyUpHeld = false;
         } else if(subState == 13) {
            // In the shop menu, UP lowers shopMenuCursor.
            shopMenuUp();
            keyUpHeld = false;
         }
      } else if(keyDownHeld) {
         if(subState == 3) {
            stats[statDir] = 56;
            stats[statState] = 1;
            stats[statVelocity] = 4;
            stats[statAtkX] = stats[statX] + 1;
            stats[statAtkY] = stats[statY] + stats[statHeight];
            stats[statAtkVx] = 0;
            stats[statAtkVy] = 6;
            playerHitX = stats[statX];
            playerHitY = stats[statY] + stats[statHeight];
         } else if(subState == 10) {
            selectBagRowDown();
            keyDownHeld = false;
         } else if(subState == 12) {
            selectShopRowDown();
            keyDownHeld = false;
         } else if(subState == 13) {
            shopMenuDown();
            keyDownHeld = false;
         }
      } else if(keyStatsPressed) {
         if(subState == 3) {
            subState = 9;
         }
         keyStatsPressed = false;
      } else if(keyBagPressed) {
         if(subState == 3) {
            subState = 10;
         }
         keyBagPressed = false;
      } else if(keyQuestPressed) {
         if(subState == 3) {
            subState = 11;
         }
         keyQuestPressed = false;
      } else if(keySkillPressed) {
         // Skills are blocked on maps 1 and 5 and while a skill shot is in flight.
         if(subState == 3 && mapId != 1 && mapId != 5 && stats[statAttackFlag] == 0) {
            useMpSkill();
         }
         keySkillPressed = false;
      } else if(keyQuestDonePressed) {
         // Key '3' marks the current quest, if one is taken, as done and sets statBagFlag.
         if(stats[statQuestState] == 1) {
            stats[statQuestState] = 2;
            stats[statBagFlag] = 1;
         }
         keyQuestDonePressed = false;
      } else if(stats[statState] == 1) {
         stats[statState] = 0;
         slideStep = 0;
      }
    }

    private void drawSceneActors(int x, int y, Graphics g)
    {
        // Draws a full scene without marker checks or fades; the cutscene, shop and message states
        // use it.
        sortDrawOrder();
        drawMap(x, y, g);
        drawSprites(g);
        drawEffects(g);
        drawBar(g);
    }

    // 根据焦点坐标计算镜头并绘制可见的地图块
    private void drawMap(int x, int y, Graphics g)
    {
      int startCol;
      int endCol;
      int drawX;
      // The camera follows X once the player passes screen X 79 and stops at the map edge. For X
      // 150: cameraX = -71, columns 3 to 12, first column drawn at -11. Near the left edge 9
      // columns cover 180 px.
      if(x <= 79) {
         cameraX = 0;
         startCol = 0;
         endCol = startCol + 9;
         drawX = 0;
      } else if(x > 79 && x < 303) {
         cameraX = -(x - 79);
         startCol = -cameraX / 20;
         endCol = startCol + 10;
         if(endCol > 20) {
            endCol = 20;
         }
         drawX = cameraX % 20;
      } else {
         // At the right edge the camera holds at -224, so columns 11 to 19 fill 176 px starting
         // from -4.
         cameraX = -224;
         startCol = 11;
         endCol = startCol + 9;
         drawX = cameraX % 20;
      }
      int startRow;
      int endRow;
      int drawY;
      // Same scheme vertically, pivoting at screen Y 93 and clamped at -192, which shows rows 9 to
      // 19 starting at -12.
      if(y <= 93) {
         cameraY = 0;
         startRow = 0;
         endRow = startRow + 11;
         drawY = 0;
      } else if(y > 93 && y < 285) {
         cameraY = -(y - 93);
         startRow = -cameraY / 20;
         endRow = startRow + 12;
         if(endRow > 20) {
            endRow = 20;
         }
         drawY = cameraY % 20;
      } else {
         cameraY = -192;
         startRow = 9;
         endRow = startRow + 11;
         drawY = cameraY % 20;
      }
      // The shake flips shakeOffset each frame, moving the whole map 2 px up and down, and stops
      // after 6 frames on the shared counter.
      if(shakeFlag) {
         shakeOffset = -shakeOffset;
         drawY += shakeOffset;
         frameCounter++;
         if(frameCounter > 5) {
            frameCounter = 0;
            shakeFlag = false;
         }
      }
      int rowStartX = drawX;
      for(int r = startRow; r < endRow; r++) {
         for(int c = startCol; c < endCol; c++) {
            // Each tile value must be a valid sceneImages index; a negative value from the map file
            // fails here.
            g.drawImage(ImageBank.sceneImages[mapTiles[r][c]], drawX, drawY, Graphics.TOP | Graphics.LEFT);
            drawX += 20;
         }
         drawX = rowStartX;
         drawY += 20;
      }
    }

    private void resetKeys()
    {
        // Only the held direction and fire flags are cleared; the number key flags are left as
        // they are.
        keyLeftHeld = false;
        keyRightHeld = false;
        keyUpHeld = false;
        keyDownHeld = false;
        keyFireHeld = false;
    }

    private void initPlayerStats()
    {
        stats[statX] = 180;
        stats[statY] = 180;
        stats[statWidth] = 20;
        stats[statHeight] = 28;
        stats[statDir] = 56;
        stats[statState] = 0;
        stats[statVelocity] = 4;
        stats[statTimer] = 0;
        // New games start at level 5 with 100 money, standing at (180,180) and facing down.
        stats[statLevel] = 5;
        stats[statMoney] = 100;
        stats[statSpeedStep] = 5;
        stats[statQuestState] = 0;
        stats[statQuestId] = 0;
        stats[statQuestKills] = 0;
        stats[statAtkW] = 12;
        stats[statAtkH] = 16;
        itemCooldown = false;
        recalcStats();
    }

    /**
     * Rebuilds statAttack, statPower, statDefense and both pools from statLevel alone, and refills
     * HP and MP. At level 5: HP 200, MP 150, attack 95, power 65, defence 35.
     */
    private void recalcStats()
    {
        stats[statHp] = 100 + 20 * stats[statLevel];
        stats[statMp] = 50 + 20 * stats[statLevel];
        stats[statAttack] = 70 + 5 * stats[statLevel];
        stats[statPower] = 15 + 10 * stats[statLevel];
        stats[statDefense] = 20 + 3 * stats[statLevel];
        // Both bars are about 50 px wide when full: at level 5 HP 200 gives 4 bars and 50 px. At
        // level 6 HP 220 gives 4 bars and 55 px. With statLevel 0 or above, HP is at least 100 and
        // MP at least 50, so neither count is 0.
        stats[statHpBars] = stats[statHp] / 50;
        stats[statMpBars] = stats[statMp] / 50;
        stats[statHpPx] = stats[statHp] / stats[statHpBars];
        stats[statMpPx] = stats[statMp] / stats[statMpBars];
    }

    /**
     * Row 0 of sprites mirrors the player so sortDrawOrder can order it by depth with everything
     * else. Type 6 routes it to updatePlayer.
     */
    private void setupPlayerSprite()
    {
        sprites[0][spriteX] = stats[statX];
        sprites[0][spriteY] = stats[statY];
        sprites[0][spriteW] = stats[statWidth];
        sprites[0][spriteH] = stats[statHeight];
        sprites[0][spriteDir] = stats[statDir];
        sprites[0][spriteType] = 6;
        sprites[0][spriteState] = stats[statState];
        stats[statTmp4] = 0;
        stats[statTmp5] = 0;
        stats[statTmp6] = 0;
        stats[statTmp7] = 0;
    }

    private void onMapLoaded() {}

    private void updatePlayer(Graphics g) {
      // The shadow is drawn 22 px below the player's top, under the feet.
      ui.drawShadow(stats[statX] + cameraX, stats[statY] + 22 + cameraY, g);
      ui.drawHero(stats[statState], stats[statDir], stats[statX] + cameraX, stats[statY] + cameraY, g);
      // A pending hit cancels any attack or cast and lowers HP; for example 45 damage from 200 HP
      // leaves 155 and a 38 px bar.
      if(stats[statHitFlag] == 1) {
         stats[statHitFlag] = 0;
         stats[statAttackFlag] = 0;
         stats[statState] = 0;
         stats[statHp] -= stats[statDamage];
         stats[statHpPx] = stats[statHp] / stats[statHpBars];
         // At zero HP the death sequence starts in state 8.
         if(stats[statHp] < 1) {
            stats[statHp] = 0;
            stats[statState] = 8;
         }
      }
      if(stats[statState] != 0) {
         if(stats[statState] == 1) {
            if(stats[statDir] == 0) {
               // 向左移动
               if(stats[statX] + cameraX > 0) {
                  // Only the feet band, from 16 to 28 px below the top, collides. At y=180 that
                  // tests rows 9 and 10 in the column the next step reaches: moving left from
                  // x=100 that is column 96/20 = 4.
                  if(mapCollision[(stats[statY] + 16) / 20][(stats[statX] + stats[statVelocity]) / 20] == 18
                     && mapCollision[(stats[statY] + 28) / 20][(stats[statX] + stats[statVelocity]) / 20] == 18) {
                     stats[statX] += stats[statVelocity];
                     slideStep = 0;
                  } else if(slideStep == 0) {
                     if(mapCollision[(stats[statY] + 22) / 20 - 1][(stats[statX] - 4) / 20] == 18) {
                        slideStep = -4;
                     }
                     if(mapCollision[(stats[statY] + 22) / 20 + 1][(stats[statX] - 4) / 20] == 18) {
                        slideStep = 4;
                     }
                  } else {
                     stats[statY] += slideStep;
                  }
               }
            } else if(stats[statDir] == 28) {
               // 向右移动
               if(stats[statX] + cameraX < 176 - stats[statWidth] - 4) {
                  if(mapCollision[(stats[statY] + 16) / 20][(stats[statX] + stats[statWidth] - 2 + stats[statVelocity]) / 20] == 18
                     && mapCollision[(stats[statY] + 28) / 20][(stats[statX] + stats[statWidth] - 2 + stats[statVelocity]) / 20] == 18) {
                     stats[statX] += stats[statVelocity];
                     slideStep = 0;
                  } else if(slideStep == 0) {
                     if(mapCollision[(stats[statY] + 22) / 20 - 1][(stats[statX] + 20 + 4) / 20] == 18) {
                        slideStep = -4;
                     }
                     if(mapCollision[(stats[statY] + 22) / 20 + 1][(stats[statX] + 20 + 4) / 20] == 18) {
                        slideStep = 4;
                     }
                  } else {
                     stats[statY] += slideStep;
                  }
               }
            } else if(stats[statDir] == 84) {
               // 向上移动
               if(stats[statY] + cameraY > -8) {
                  if(mapCollision[(stats[statY] + 16 + stats[statVelocity]) / 20][(stats[statX] + 4) / 20] == 18
                     && mapCollision[(stats[statY] + 16 + stats[statVelocity]) / 20][(stats[statX] + stats[statWidth] - 4) / 20] == 18) {
                     stats[statY] += stats[statVelocity];
                     slideStep = 0;
                  } else if(slideStep == 0) {
                     if(mapCollision[(stats[statY] + 16 - 4) / 20][(stats[statX] + 10) / 20 - 1] == 18) {
                        slideStep = -4;
                     }
                     if(mapCollision[(stats[statY] + 16 - 4) / 20][(stats[statX] + 10) / 20 + 1] == 18) {
                        slideStep = 4;
                     }
                  } else {
                     stats[statX] += slideStep;
                  }
               }
            } else {
               // 向下移动
               if(stats[statY] + cameraY < 208 - stats[statHeight]) {
                  if(mapCollision[(stats[statY] + stats[statHeight] + stats[statVelocity]) / 20][(stats[statX] + 4) / 20] == 18
                     && mapCollision[(stats[statY] + stats[statHeight] + stats[statVelocity]) / 20][(stats[statX] + stats[statWidth] - 4) / 20] == 18) {
                     stats[statY] += stats[statVelocity];
                     slideStep = 0;
                  } else if(slideStep == 0) {
                     if(mapCollision[(stats[statY] + 28 + 4) / 20][(stats[statX] + 10) / 20 - 1] == 18) {
                        slideStep = -4;
                     }
                     if(mapCollision[(stats[statY] + 28 + 4) / 20][(stats[statX] + 10) / 20 + 1] == 18) {
                        slideStep = 4;
                     }
                  } else {
                     stats[statX] += slideStep;
                  }
               }
            }
            // Row 0 and the camera focus follow the player, so depth sorting and cutscene panning
            // see the new position.
            sprites[0][spriteX] = stats[statX];
            sprites[0][spriteY] = stats[statY];
            focusX = stats[statX];
            focusY = stats[statY];
         } else if(stats[statState] == 5) {
            // 攻击帧1
            stats[statAnimCount]++;
            if(stats[statAnimCount] > 2) {
               stats[statAnimCount] = 0;
               stats[statState] = 6;
            }
         } else if(stats[statState] == 6) {
            // 攻击帧2
            stats[statAnimCount]++;
            if(stats[statAnimCount] > 1) {
               stats[statAnimCount] = 0;
               stats[statState] = 0;
            }
         } else if(stats[statState] == 2) {
            // 技能施放
            stats[statAnimCount]++;
            if(stats[statAnimCount] > 5) {
               stats[statAnimCount] = 0;
               spawnSkillShot(stats[statAtkX], stats[statAtkY], stats[statAtkVx], stats[statAtkVy]);
               stats[statState] = 0;
            }
         } else if(stats[statState] == 8) {
            // Dying alternates states 8 and 9 for 16 frames, counted by statTimer, before state 10
            // picks the outcome.
            stats[statState] = 9;
         } else if(stats[statState] == 9) {
            stats[statTimer]++;
            if(stats[statTimer] < 8) {
               stats[statState] = 8;
            } else {
               stats[statTimer] = 0;
               stats[statState] = 10;
            }
         } else if(stats[statState] == 10) {
            stats[statState] = 11;
            // bossSeen becomes true once a boss has been drawn on this map. In that case death runs
            // script slot 3 instead of the game-over sequence.
            if(bossSeen) {
               pendingScript = 3;
               subState = 4;
            } else {
               subState = 41;
            }
         }
      }
    }

    private void aimAt(int targetIdx) {
      int heroX = stats[statX];
      int targetX = sprites[drawOrder[targetIdx]][spriteX];
      int heroFootY = stats[statY] + 28;
      int targetFootY = sprites[drawOrder[targetIdx]][spriteY] + sprites[drawOrder[targetIdx]][spriteH];
      int xDist = Math.abs(heroX - targetX);
      int yDist = Math.abs(heroFootY - targetFootY);
      // Turns to face the target along the axis with the larger distance and sets the box for that
      // axis; with equal distances nothing changes.
      if(xDist > yDist) {
         if(heroX > targetX) {
            stats[statDir] = 0;
            stats[statAtkX] = stats[statX] - 16;
            stats[statAtkY] = stats[statY] + 8;
         } else {
            stats[statDir] = 28;
            stats[statAtkX] = stats[statX] + 18;
            stats[statAtkY] = stats[statY] + 8;
         }
         stats[statAtkW] = 24;
         stats[statAtkH] = 20;
      } else if(yDist > xDist) {
         if(heroFootY > targetFootY) {
            stats[statDir] = 84;
            stats[statAtkX] = stats[statX] + 2;
            stats[statAtkY] = stats[statY] - 16;
         } else {
            stats[statDir] = 56;
            stats[statAtkX] = stats[statX] + 2;
            stats[statAtkY] = stats[statY] + 18;
         }
         stats[statAtkW] = 20;
         stats[statAtkH] = 24;
      }
    }

    /**
     * Starts the swing even when nothing is in reach. Only living monsters (types 0 to 5) within
     * 20 px on both axes are tried, and only the first whose box overlaps the attack box is hit.
     * Damage is power*60/100 + attack - spriteDefense, floored at 0. At level 5 against the first
     * type that gives 39 + 95 - 45 = 89. updateMonster subtracts it in state 4.
     */
    private void tryAttackNearby()
    {
      stats[statState] = 5;
      for(int i = 0; i < drawCount; i++) {
         if(sprites[drawOrder[i]][spriteType] <= 5
            && Math.abs(sprites[drawOrder[i]][spriteX] - stats[statX]) < 20
            && Math.abs(sprites[drawOrder[i]][spriteY] - stats[statY]) < 20
            && sprites[drawOrder[i]][spriteState] < 7) {
            aimAt(i);
            if(sprites[drawOrder[i]][spriteX] + sprites[drawOrder[i]][spriteW] > stats[statAtkX]
               && sprites[drawOrder[i]][spriteX] < stats[statAtkX] + stats[statAtkW]
               && sprites[drawOrder[i]][spriteY] + sprites[drawOrder[i]][spriteH] > stats[statAtkY]
               && sprites[drawOrder[i]][spriteY] < stats[statAtkY] + stats[statAtkH]) {
               sprites[drawOrder[i]][spriteDamage] = stats[statPower] * 60 / 100 + stats[statAttack] - sprites[drawOrder[i]][spriteDefense];
               if(sprites[drawOrder[i]][spriteDamage] < 0) {
                  sprites[drawOrder[i]][spriteDamage] = 0;
               }
               sprites[drawOrder[i]][spriteState] = 4;
               return;
            }
         }
      }
    }

    private void useMpSkill() {
      // The skill costs 35 MP: 150 MP at level 5 allows four casts, leaving 10, and the first cast
      // drops the bar to 115/3 = 38 px.
      if(stats[statMp] - 35 >= 0) {
         stats[statMp] -= 35;
         stats[statAttackFlag] = 1;
         stats[statMpPx] = stats[statMp] / stats[statMpBars];
         stats[statState] = 2;
      }
    }

    private void drawBurst(int x, int y, int type) {
      // Three fog puffs around the point, used when a script changes a tile.
      addEffect(0, x - 6, y - 6);
      addEffect(0, x + 3, y + 3);
      addEffect(0, x + 8, y - 6);
    }

    private void spawnSkillShot(int x, int y, int vx, int vy) {
      // Takes the first free slot of the ten; when every slot is busy, no shot appears.
      int i = spriteStart;
      while(i < spriteEnd) {
         if(sprites[i][spriteState] == 10) {
            sprites[i][spriteX] = x + 2;
            sprites[i][spriteY] = y - 3;
            sprites[i][spriteVx] = vx;
            sprites[i][spriteVy] = vy;
            sprites[i][spriteW] = 15;
            sprites[i][spriteH] = 17;
            sprites[i][spriteState] = 1;
            sprites[i][spriteType] = 20;
            return;
         }
         i++;
      }
    }

    private void updateSkillShot(int idx, Graphics g) {
      if(sprites[idx][spriteState] == 1) {
         // Draws, then moves 6 px a frame along the velocity given at spawn.
         g.drawImage(ImageBank.magicBombImage, sprites[idx][spriteX] + cameraX, sprites[idx][spriteY] + cameraY, Graphics.TOP | Graphics.LEFT);
         sprites[idx][spriteX] += sprites[idx][spriteVx];
         sprites[idx][spriteY] += sprites[idx][spriteVy];
         // Walls stop skill shots only on maps above 6; on other maps they fly over walls until
         // they leave the screen.
         if(mapId > 6 && mapCollision[(sprites[idx][spriteY] + 8) / 20][(sprites[idx][spriteX] + 8) / 20] == 17) {
            shakeFlag = true;
            sprites[idx][spriteState] = 10;
            stats[statAttackFlag] = 0;
         }
         // Leaving the visible area frees the slot and allows the next cast.
         if(sprites[idx][spriteX] + cameraX < -15 || sprites[idx][spriteX] + cameraX > 176
            || sprites[idx][spriteY] + cameraY < -17 || sprites[idx][spriteY] + cameraY > 208) {
            sprites[idx][spriteState] = 10;
            stats[statAttackFlag] = 0;
         }
         for(int j = 0; j < drawCount; j++) {
            // The hit box ignores the top 10 px of each target, so only the lower body counts.
            // Every visible row is tested, including the shot's own row, which matches no type
            // below.
            if(sprites[idx][spriteX] + 15 > sprites[drawOrder[j]][spriteX]
               && sprites[idx][spriteX] < sprites[drawOrder[j]][spriteX] + sprites[drawOrder[j]][spriteW]
               && sprites[idx][spriteY] + 17 > sprites[drawOrder[j]][spriteY] + 10
               && sprites[idx][spriteY] < sprites[drawOrder[j]][spriteY] + sprites[drawOrder[j]][spriteH]) {
               if(sprites[drawOrder[j]][spriteType] <= 5) {
                  // Skill damage is power + attack*50/100 - defence, floored at 0: at level 5
                  // against the first type, 65 + 47 - 45 = 67.
                  sprites[drawOrder[j]][spriteDamage] = stats[statPower] + stats[statAttack] * 50 / 100 - sprites[drawOrder[j]][spriteDefense];
                  if(sprites[drawOrder[j]][spriteDamage] < 0) {
                     sprites[drawOrder[j]][spriteDamage] = 0;
                  }
                  sprites[drawOrder[j]][spriteState] = 4;
                  sprites[drawOrder[j]][spriteHitFlag] = 1;
                  sprites[idx][spriteState] = 10;
                  stats[statAttackFlag] = 0;
                  shakeFlag = true;
                  return;
               }
               // Trees and signposts absorb the shot without harm.
               if(sprites[drawOrder[j]][spriteType] == 13 || sprites[drawOrder[j]][spriteType] == 16) {
                  sprites[idx][spriteState] = 10;
                  stats[statAttackFlag] = 0;
                  shakeFlag = true;
                  return;
               }
            }
         }
      }
    }

    private void spawnEnemyShot(int idx, int x, int y) {
      int i = spriteStart;
      while(i < spriteEnd) {
         if(sprites[i][spriteState] == 10) {
            // The four cases match the left, right and up values in row 4 of spriteAnimTable (0,
            // 28, 84); any other code, including 56, fires down.
            if(sprites[idx][spriteDir] == 0) {
               sprites[i][spriteX] = x - 16;
               sprites[i][spriteY] = y + 6;
               sprites[i][spriteVx] = -6;
               sprites[i][spriteVy] = 0;
            } else if(sprites[idx][spriteDir] == 28) {
               sprites[i][spriteX] = x + 28;
               sprites[i][spriteY] = y + 6;
               sprites[i][spriteVx] = 6;
               sprites[i][spriteVy] = 0;
            } else if(sprites[idx][spriteDir] == 84) {
               sprites[i][spriteX] = x + 5;
               sprites[i][spriteY] = y + 6;
               sprites[i][spriteVx] = 0;
               sprites[i][spriteVy] = -6;
            } else {
               sprites[i][spriteX] = x + 5;
               sprites[i][spriteY] = y + 16;
               sprites[i][spriteVx] = 0;
               sprites[i][spriteVy] = 6;
            }
            sprites[i][spriteW] = 16;
            sprites[i][spriteH] = 16;
            // The shot takes its damage source from the shooter's attack, so it hits as hard as
            // that monster.
            sprites[i][spriteAttack] = sprites[idx][spriteAttack];
            sprites[i][spriteState] = 1;
            sprites[i][spriteType] = 21;
            return;
         }
         i++;
      }
    }

    private void updateEnemyShot(int idx, Graphics g) {
      if(sprites[idx][spriteState] == 1) {
         g.drawImage(ImageBank.bugImage, sprites[idx][spriteX] + cameraX, sprites[idx][spriteY] + cameraY, Graphics.TOP | Graphics.LEFT);
         sprites[idx][spriteX] += sprites[idx][spriteVx];
         sprites[idx][spriteY] += sprites[idx][spriteVy];
         // Shots stop at blocked cells; the test uses the shot's centre at +8,+8.
         if(mapCollision[(sprites[idx][spriteY] + 8) / 20][(sprites[idx][spriteX] + 8) / 20] == 17) {
            sprites[idx][spriteState] = 10;
         }
         // The shot's inner 12x12 area must overlap the player's feet band, 20 px wide from 16 to
         // 28 px below the top.
         if(sprites[idx][spriteX] + 14 > stats[statX] && sprites[idx][spriteX] + 2 < stats[statX] + 20
            && sprites[idx][spriteY] + 14 > stats[statY] + 16 && sprites[idx][spriteY] + 2 < stats[statY] + 28) {
            shakeFlag = true;
            // At level 5 a type 4 shot deals 165 - 35 = 130.
            stats[statDamage] = sprites[idx][spriteAttack] - stats[statDefense];
            if(stats[statDamage] < 0) {
               stats[statDamage] = 0;
            }
            stats[statState] = 4;
            stats[statHitFlag] = 1;
            stats[statAttackFlag] = 0;
            sprites[idx][spriteState] = 10;
         }
      }
    }

    private void spawnBossShot(int idx, int x, int y) {
      int i = spriteStart;
      while(i < spriteEnd) {
         if(sprites[i][spriteState] == 10) {
            // The direction cases match row 5 of spriteAnimTable (0, 26, 78); other values fire
            // down.
            if(sprites[idx][spriteDir] == 0) {
               sprites[i][spriteX] = x - 16;
               sprites[i][spriteY] = y + 3;
               sprites[i][spriteVx] = -6;
               sprites[i][spriteVy] = 0;
            } else if(sprites[idx][spriteDir] == 26) {
               sprites[i][spriteX] = x + 28;
               sprites[i][spriteY] = y + 3;
               sprites[i][spriteVx] = 6;
               sprites[i][spriteVy] = 0;
            } else if(sprites[idx][spriteDir] == 78) {
               sprites[i][spriteX] = x + 6;
               sprites[i][spriteY] = y + 16;
               sprites[i][spriteVx] = 0;
               sprites[i][spriteVy] = -6;
            } else {
               sprites[i][spriteX] = x + 6;
               sprites[i][spriteY] = y + 16;
               sprites[i][spriteVx] = 0;
               sprites[i][spriteVy] = 6;
            }
            sprites[i][spriteW] = 16;
            sprites[i][spriteH] = 16;
            sprites[i][spriteState] = 1;
            sprites[i][spriteType] = 18;
            return;
         }
         i++;
      }
    }

    private void updateBossShot(int idx, Graphics g) {
      if(sprites[idx][spriteState] == 1) {
         g.drawImage(ImageBank.bombImage, sprites[idx][spriteX] + cameraX, sprites[idx][spriteY] + cameraY, Graphics.TOP | Graphics.LEFT);
         sprites[idx][spriteX] += sprites[idx][spriteVx];
         sprites[idx][spriteY] += sprites[idx][spriteVy];
         if(mapCollision[(sprites[idx][spriteY] + 8) / 20][(sprites[idx][spriteX] + 8) / 20] == 17) {
            shakeFlag = true;
            sprites[idx][spriteState] = 10;
         }
         if(sprites[idx][spriteX] + 14 > stats[statX] && sprites[idx][spriteX] + 2 < stats[statX] + 20
            && sprites[idx][spriteY] + 14 > stats[statY] + 16 && sprites[idx][spriteY] + 2 < stats[statY] + 28) {
            shakeFlag = true;
            // Uses bossShotDamage from loadMap minus statDefense, floored at 0: 99 - 35 = 64 at
            // level 5.
            stats[statDamage] = bossShotDamage - stats[statDefense];
            if(stats[statDamage] < 0) {
               stats[statDamage] = 0;
            }
            stats[statState] = 4;
            stats[statHitFlag] = 1;
            stats[statAttackFlag] = 0;
            sprites[idx][spriteState] = 10;
         }
      }
    }

    private void drawSprites(Graphics g) {
      for(int i = 0; i < drawCount; i++) {
         // Rows come in depth order, so each handler's drawing covers sprites drawn before it.
         switch(sprites[drawOrder[i]][spriteType]) {
            case 0:
               if(sprites[drawOrder[i]][spriteState] < 7) {
                  ui.drawShadow(sprites[drawOrder[i]][spriteX] + 2 + cameraX, sprites[drawOrder[i]][spriteY] + sprites[drawOrder[i]][spriteH] - 6 + cameraY, g);
               }
               updateMonster(drawOrder[i], g);
               break;
            case 1:
               if(sprites[drawOrder[i]][spriteState] < 7) {
                  ui.drawShadow(sprites[drawOrder[i]][spriteX] - 2 + cameraX, sprites[drawOrder[i]][spriteY] + sprites[drawOrder[i]][spriteH] - 6 + cameraY, g);
               }
               updateMonster(drawOrder[i], g);
               break;
            case 2:
               if(sprites[drawOrder[i]][spriteState] < 7) {
                  ui.drawShadow(sprites[drawOrder[i]][spriteX] + 2 + cameraX, sprites[drawOrder[i]][spriteY] + sprites[drawOrder[i]][spriteH] - 6 + cameraY, g);
               }
               updateMonster(drawOrder[i], g);
               break;
            case 3:
               if(sprites[drawOrder[i]][spriteState] < 7) {
                  ui.drawShadow(sprites[drawOrder[i]][spriteX] + 3 + cameraX, sprites[drawOrder[i]][spriteY] + sprites[drawOrder[i]][spriteH] - 6 + cameraY, g);
               }
               updateMonster(drawOrder[i], g);
               break;
            case 4:
               if(sprites[drawOrder[i]][spriteState] < 7) {
                  ui.drawShadow(sprites[drawOrder[i]][spriteX] + 2 + cameraX, sprites[drawOrder[i]][spriteY] + sprites[drawOrder[i]][spriteH] - 6 + cameraY, g);
               }
               updateMonster(drawOrder[i], g);
               break;
            // The boss draws its own shadow inside updateBoss.
            case 5:
               updateBoss(drawOrder[i], g);
               break;
            case 6:
               updatePlayer(g);
               break;
            case 7:
               updateNpc(drawOrder[i], g);
               break;
            case 8:
               updateNpc(drawOrder[i], g);
               break;
            case 9:
               updateNpc(drawOrder[i], g);
               break;
            case 10:
               updateNpc(drawOrder[i], g);
               break;
            case 11:
               updateNpc(drawOrder[i], g);
               break;
            case 12:
               g.drawImage(ImageBank.houseImage, sprites[drawOrder[i]][spriteX] + cameraX, sprites[drawOrder[i]][spriteY] + cameraY, Graphics.TOP | Graphics.LEFT);
               break;
            case 13:
               g.drawImage(ImageBank.treeImages[0], sprites[drawOrder[i]][spriteX] + cameraX, sprites[drawOrder[i]][spriteY] + cameraY, Graphics.TOP | Graphics.LEFT);
               break;
            case 14:
               g.drawImage(ImageBank.treeImages[1], sprites[drawOrder[i]][spriteX] + cameraX, sprites[drawOrder[i]][spriteY] + cameraY, Graphics.TOP | Graphics.LEFT);
               break;
            case 15:
               updateBreakable(drawOrder[i], g);
               break;
            case 16:
               updateSignpost(drawOrder[i], g);
               break;
            case 17:
               // Warps draw nothing; they only test whether the player stands on them.
               checkWarp(drawOrder[i]);
               break;
            case 18:
               updateBossShot(drawOrder[i], g);
               break;
            case 20:
               updateSkillShot(drawOrder[i], g);
               break;
            case 21:
               updateEnemyShot(drawOrder[i], g);
               break;
            default:
               break;
         }
      }
      // FIRE arms the NPC and signpost checks for this frame only.
      npcCheckFlag = false;
      signpostCheckFlag = false;
    }

    private void updateMonster(int idx, Graphics g) {
      // Type 4 has its own drawing call; the other monster types share drawEnemy.
      if(sprites[idx][spriteType] == 4) {
         ui.drawMidEnemy(sprites[idx][spriteState], sprites[idx][spriteDir], sprites[idx][spriteX] + cameraX, sprites[idx][spriteY] + cameraY, sprites, idx, g);
      } else {
         ui.drawEnemy(sprites[idx][spriteType], sprites[idx][spriteState], sprites[idx][spriteDir], sprites[idx][spriteX] + cameraX, sprites[idx][spriteY] + cameraY, sprites[idx][spriteW], sprites[idx][spriteH], sprites, idx, g);
      }
      // Idle lasts 6 frames, then the monster attacks when within 20 px on both axes and otherwise
      // starts chasing.
      if(sprites[idx][spriteState] == 0) {
         sprites[idx][spriteFrameCnt]++;
         if(sprites[idx][spriteFrameCnt] > 5) {
            sprites[idx][spriteFrameCnt] = 0;
            if(Math.abs(sprites[idx][spriteX] - stats[statX]) <= 20 && Math.abs(sprites[idx][spriteY] - stats[statY]) <= 20) {
               sprites[idx][spriteState] = 5;
            } else {
               sprites[idx][spriteMoveMode] = 1;
               sprites[idx][spriteState] = 1;
            }
         }
      } else if(sprites[idx][spriteState] == 1) {
         moveMonster(idx);
      } else if(sprites[idx][spriteState] == 5) {
         sprites[idx][spriteTimer]++;
         if(sprites[idx][spriteTimer] > 2) {
            sprites[idx][spriteTimer] = 0;
            sprites[idx][spriteState] = 6;
         }
      } else if(sprites[idx][spriteState] == 6) {
         sprites[idx][spriteTimer]++;
         if(sprites[idx][spriteTimer] > 1) {
            sprites[idx][spriteTimer] = 0;
            sprites[idx][spriteState] = 0;
            // Type 4 attacks at range with a shot; the others deal melee damage at once.
            if(sprites[idx][spriteType] == 4) {
               spawnEnemyShot(idx, sprites[idx][spriteX], sprites[idx][spriteY]);
            } else {
               // Damage is spriteAttack minus statDefense, floored at 0: 80 - 35 = 45 for the first
               // type at level 5.
               stats[statHitFlag] = 1;
               stats[statDamage] = sprites[idx][spriteAttack] - stats[statDefense];
               if(stats[statDamage] < 0) {
                  stats[statDamage] = 0;
               }
               stats[statState] = 4;
            }
         }
      } else if(sprites[idx][spriteState] == 4) {
         // Damage is applied once here. A survivor goes back to idle, and a killed monster records
         // where its death puff starts.
         sprites[idx][spriteHp] -= sprites[idx][spriteDamage];
         if(sprites[idx][spriteHp] > 0) {
            sprites[idx][spriteState] = 0;
         } else {
            // The puff is centred on the body 16 px above its feet: for type 0 (22x30) that is
            // x+3, y+14.
            sprites[idx][spriteCenterX] = sprites[idx][spriteX] + (sprites[idx][spriteW] - 16) / 2;
            sprites[idx][spriteCenterY] = sprites[idx][spriteY] + sprites[idx][spriteH] - 16;
            sprites[idx][spriteState] = 7;
         }
      } else if(sprites[idx][spriteState] == 7) {
         // Five frames of rising puffs 4 px apart, then the monster is moved off the map and
         // becomes inert.
         sprites[idx][spriteFrameCnt]++;
         addEffect(1, sprites[idx][spriteCenterX], sprites[idx][spriteCenterY]);
         sprites[idx][spriteCenterY] -= 4;
         if(sprites[idx][spriteFrameCnt] > 4) {
            sprites[idx][spriteFrameCnt] = 0;
            sprites[idx][spriteY] = -1000;
            sprites[idx][spriteState] = 10;
            // Kills count only on the quest's map and for its target type: quest 1 on map 2 needs
            // 15 of type 0, quest 2 on map 6 needs 20 of type 1, quest 3 on map 4 needs 25 of type
            // 3, quest 5 on map 3 needs 25 of type 2, quest 7 on map 9 needs 20 of type 4, and
            // quest 9 on map 8 needs 25 of type 0.
            if(stats[statQuestState] == 1) {
               if(mapId == 2 && stats[statQuestId] == 1) {
                  System.out.println("mission1");
                  if(sprites[idx][spriteType] == 0) {
                     stats[statQuestKills]++;
                     if(stats[statQuestKills] >= 15) {
                        stats[statQuestState] = 2;
                        stats[statQuestKills] = 0;
                        questDoneFlag = true;
                        subState = 30;
                     }
                  }
               } else if(mapId == 6 && stats[statQuestId] == 2) {
                  System.out.println("mission2");
                  if(sprites[idx][spriteType] == 1) {
                     stats[statQuestKills]++;
                     if(stats[statQuestKills] >= 20) {
                        stats[statQuestState] = 2;
                        stats[statQuestKills] = 0;
                        questDoneFlag = true;
                        subState = 30;
                     }
                  }
               } else if(mapId == 4 && stats[statQuestId] == 3) {
                  System.out.println("mission3");
                  if(sprites[idx][spriteType] == 3) {
                     stats[statQuestKills]++;
                     if(stats[statQuestKills] >= 25) {
                        stats[statQuestState] = 2;
                        stats[statQuestKills] = 0;
                        questDoneFlag = true;
                        subState = 30;
                     }
                  }
               } else if(mapId == 3 && stats[statQuestId] == 5) {
                  System.out.println("mission5");
                  if(sprites[idx][spriteType] == 2) {
                     stats[statQuestKills]++;
                     if(stats[statQuestKills] >= 25) {
                        stats[statQuestState] = 2;
                        stats[statQuestKills] = 0;
                        questDoneFlag = true;
                        subState = 30;
                     }
                  }
               } else if(mapId == 9 && stats[statQuestId] == 7) {
                  System.out.println("mission7");
                  if(sprites[idx][spriteType] == 4) {
                     stats[statQuestKills]++;
                     if(stats[statQuestKills] >= 20) {
                        stats[statQuestState] = 2;
                        stats[statQuestKills] = 0;
                        questDoneFlag = true;
                        subState = 30;
                     }
                  }
               } else if(mapId == 8 && stats[statQuestId] == 9) {
                  System.out.println("mission9");
                  if(sprites[idx][spriteType] == 0) {
                     stats[statQuestKills]++;
                     if(stats[statQuestKills] >= 25) {
                        stats[statQuestState] = 2;
                        stats[statQuestKills] = 0;
                        questDoneFlag = true;
                        subState = 30;
                     }
                  }
               }
            }
            // Every kill rolls for a drop; 25 means only rolls of 26 to 29 out of 0 to 29 give an
            // item.
            spawnRandomItem(25);
         }
      } else if(sprites[idx][spriteState] == 10 || sprites[idx][spriteState] == 11) {}
    }

    private void updateBoss(int idx, Graphics g) {
      if(sprites[idx][spriteState] < 7) {
         ui.drawShadow(sprites[idx][spriteX] + 4 + cameraX, sprites[idx][spriteY] + 18 + cameraY, g);
      }
      ui.drawLargeEnemy(sprites[idx][spriteState], sprites[idx][spriteDir], sprites[idx][spriteX] + cameraX, sprites[idx][spriteY] + cameraY, sprites, idx, g);
      // Set every frame the boss is drawn; once it has died it sits off the map and is no longer
      // drawn.
      bossSeen = true;
      if(sprites[idx][spriteState] == 0) {
         sprites[idx][spriteFrameCnt]++;
         if(sprites[idx][spriteFrameCnt] > 5) {
            sprites[idx][spriteFrameCnt] = 0;
            if(Math.abs(sprites[idx][spriteX] - stats[statX]) <= 20 && Math.abs(sprites[idx][spriteY] - stats[statY]) <= 20) {
               sprites[idx][spriteState] = 5;
            } else {
               sprites[idx][spriteMoveMode] = 1;
               sprites[idx][spriteState] = 1;
            }
         }
      } else if(sprites[idx][spriteState] == 1) {
         moveBoss(idx);
      } else if(sprites[idx][spriteState] == 2) {
         sprites[idx][spriteTimer]++;
         if(sprites[idx][spriteTimer] > 1) {
            sprites[idx][spriteTimer] = 0;
            sprites[idx][spriteState] = 5;
         }
      } else if(sprites[idx][spriteState] == 5) {
         // The boss strikes after 3 frames: at level 5, 198 - 35 = 163 damage.
         sprites[idx][spriteTimer]++;
         if(sprites[idx][spriteTimer] > 2) {
            sprites[idx][spriteTimer] = 0;
            stats[statHitFlag] = 1;
            stats[statDamage] = sprites[idx][spriteAttack] - stats[statDefense];
            if(stats[statDamage] < 0) {
               stats[statDamage] = 0;
            }
            stats[statState] = 4;
            sprites[idx][spriteState] = 0;
         }
      } else if(sprites[idx][spriteState] == 6) {
         // State 6 fires after 3 frames, then waits 6 more in state 3 before chasing again.
         sprites[idx][spriteTimer]++;
         if(sprites[idx][spriteTimer] > 2) {
            sprites[idx][spriteTimer] = 0;
            spawnBossShot(idx, sprites[idx][spriteX], sprites[idx][spriteY]);
            sprites[idx][spriteState] = 3;
         }
      } else if(sprites[idx][spriteState] == 3) {
         sprites[idx][spriteTimer]++;
         if(sprites[idx][spriteTimer] > 5) {
            sprites[idx][spriteTimer] = 0;
            sprites[idx][spriteMoveMode] = 1;
            sprites[idx][spriteMoveSpeed] = 2;
            sprites[idx][spriteState] = 1;
         }
      } else if(sprites[idx][spriteState] == 4) {
         sprites[idx][spriteHp] -= sprites[idx][spriteDamage];
         if(sprites[idx][spriteHp] > 0) {
            // A surviving boss flees at speed 4 in the direction the player is facing; running
            // into a wall in this mode calls updateBossAi.
            sprites[idx][spriteMoveMode] = 2;
            sprites[idx][spriteMoveSpeed] = 4;
            sprites[idx][spriteState] = 1;
            if(stats[statDir] == 0) {
               sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][0];
            } else if(stats[statDir] == 28) {
               sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][1];
            } else if(stats[statDir] == 84) {
               sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][2];
            } else if(stats[statDir] == 56) {
               sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][3];
            }
         } else {
            sprites[idx][spriteCenterX] = sprites[idx][spriteX] + (sprites[idx][spriteW] - 16) / 2;
            sprites[idx][spriteCenterY] = sprites[idx][spriteY] + sprites[idx][spriteH] - 16;
            sprites[idx][spriteState] = 7;
         }
      } else if(sprites[idx][spriteState] == 7) {
         sprites[idx][spriteFrameCnt]++;
         addEffect(1, sprites[idx][spriteCenterX], sprites[idx][spriteCenterY]);
         sprites[idx][spriteCenterY] -= 4;
         if(sprites[idx][spriteFrameCnt] > 4) {
            sprites[idx][spriteFrameCnt] = 0;
            sprites[idx][spriteY] = -1000;
            sprites[idx][spriteState] = 10;
            // Boss death sets statBossDead and runs script slot 3.
            stats[statBossDead] = 1;
            pendingScript = 3;
            subState = 4;
         }
      } else if(sprites[idx][spriteState] == 10 || sprites[idx][spriteState] == 11) {}
    }

    private void updateBossAi(int idx) {
      // First reverses the boss along its axis (left and right swap, up and down swap).
      if(sprites[idx][spriteDir] == 0) {
         sprites[idx][spriteDir] = 26;
      } else if(sprites[idx][spriteDir] == 26) {
         sprites[idx][spriteDir] = 0;
      } else if(sprites[idx][spriteDir] == 52) {
         sprites[idx][spriteDir] = 78;
      } else if(sprites[idx][spriteDir] == 78) {
         sprites[idx][spriteDir] = 52;
      }
      // Within 30 px on both axes it wanders in a random direction; farther away it turns to
      // shooting.
      if(Math.abs(stats[statX] - sprites[idx][spriteX]) < 30
         && Math.abs(stats[statY] - sprites[idx][spriteY]) < 30) {
         // abs(nextInt() % 4) gives a column from 0 to 3: left, right, up or down.
         sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][Math.abs(random.nextInt() % 4)];
         sprites[idx][spriteMoveMode] = 0;
         sprites[idx][spriteMoveSpeed] = 2;
      } else {
         // 距离较远时转入射击
         sprites[idx][spriteState] = 6;
      }
    }

    private void moveBoss(int idx) {
      // Mode 0 pauses for 11 frames, then chases again at speed 2.
      if(sprites[idx][spriteMoveMode] == 0) {
         sprites[idx][spriteFrameCnt]++;
         if(sprites[idx][spriteFrameCnt] > 10) {
            sprites[idx][spriteFrameCnt] = 0;
            sprites[idx][spriteMoveMode] = 1;
            sprites[idx][spriteMoveSpeed] = 2;
         }
      } else if(sprites[idx][spriteMoveMode] == 1) {
         // The vertical tests win unless statY equals spriteY-2 exactly, so the boss closes the
         // vertical gap first.
         if(stats[statY] > sprites[idx][spriteY] - 2) {
            sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][3];
         } else if(stats[statY] < sprites[idx][spriteY] - 2) {
            sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][2];
         } else if(stats[statX] > sprites[idx][spriteX] - 8) {
            sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][1];
         } else if(stats[statX] < sprites[idx][spriteX] - 8) {
            sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][0];
         }
         // Within one body size on both axes and while the player is alive, the boss faces the
         // player on the larger axis.
         if(Math.abs(sprites[idx][spriteX] - stats[statX]) < sprites[idx][spriteW] && Math.abs(sprites[idx][spriteY] - stats[statY]) < sprites[idx][spriteH] && stats[statState] < 8) {
            if(Math.abs(sprites[idx][spriteX] - stats[statX]) > Math.abs(sprites[idx][spriteY] - stats[statY])) {
               if(sprites[idx][spriteX] - stats[statX] > 0) {
                  sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][0];
                  sprites[idx][spriteTargetX] = sprites[idx][spriteX] - 24;
                  sprites[idx][spriteTargetY] = sprites[idx][spriteY];
               } else {
                  sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][1];
                  sprites[idx][spriteTargetX] = sprites[idx][spriteX] + sprites[idx][spriteW];
                  sprites[idx][spriteTargetY] = sprites[idx][spriteY];
               }
            } else if(sprites[idx][spriteY] - stats[statY] > 0) {
               sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][2];
               sprites[idx][spriteTargetX] = sprites[idx][spriteX];
               sprites[idx][spriteTargetY] = sprites[idx][spriteY] - 16;
            } else {
               sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][3];
               sprites[idx][spriteTargetX] = sprites[idx][spriteX];
               sprites[idx][spriteTargetY] = sprites[idx][spriteY] + 20;
            }
            // abs(nextInt() % 15) is 0 to 14, so 11 to 14 start an attack: about 4 chances in 15
            // per frame in contact.
            if(Math.abs(random.nextInt() % 15) > 10) {
               sprites[idx][spriteState] = 2;
               sprites[idx][spriteTimer] = 0;
            }
         }
      } else if(sprites[idx][spriteMoveMode] == 2) {}
      // The boss steps in its facing direction when both probe cells ahead are free. When blocked,
      // a chase pauses (mode 0), a flight calls updateBossAi, and wandering picks a random
      // direction.
      if(sprites[idx][spriteDir] == spriteAnimTable[sprites[idx][spriteType]][0]) {
         if(mapCollision[(sprites[idx][spriteY] + 10) / 20][(sprites[idx][spriteX] - 4) / 20] == 18
            && mapCollision[(sprites[idx][spriteY] + sprites[idx][spriteH]) / 20][(sprites[idx][spriteX] - 4) / 20] == 18) {
            sprites[idx][spriteX] -= sprites[idx][spriteMoveSpeed];
         } else if(sprites[idx][spriteMoveMode] == 1) {
            sprites[idx][spriteMoveMode] = 0;
         } else if(sprites[idx][spriteMoveMode] == 2) {
            updateBossAi(idx);
         } else {
            sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][Math.abs(random.nextInt() % 4)];
         }
      } else if(sprites[idx][spriteDir] == spriteAnimTable[sprites[idx][spriteType]][1]) {
         if(mapCollision[(sprites[idx][spriteY] + 10) / 20][(sprites[idx][spriteX] + sprites[idx][spriteW] + 4) / 20] == 18
            && mapCollision[(sprites[idx][spriteY] + sprites[idx][spriteH]) / 20][(sprites[idx][spriteX] + sprites[idx][spriteW] + 4) / 20] == 18) {
            sprites[idx][spriteX] += sprites[idx][spriteMoveSpeed];
         } else if(sprites[idx][spriteMoveMode] == 1) {
            sprites[idx][spriteMoveMode] = 0;
         } else if(sprites[idx][spriteMoveMode] == 2) {
            updateBossAi(idx);
         } else {
            sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][Math.abs(random.nextInt() % 4)];
         }
      } else if(sprites[idx][spriteDir] == spriteAnimTable[sprites[idx][spriteType]][2]) {
         if(mapCollision[(sprites[idx][spriteY] + 10 - 4) / 20][(sprites[idx][spriteX] + 4) / 20] == 18
            && mapCollision[(sprites[idx][spriteY] + 10 - 4) / 20][(sprites[idx][spriteX] + sprites[idx][spriteW] - 4) / 20] == 18) {
            sprites[idx][spriteY] -= sprites[idx][spriteMoveSpeed];
         } else if(sprites[idx][spriteMoveMode] == 1) {
            sprites[idx][spriteMoveMode] = 0;
         } else if(sprites[idx][spriteMoveMode] == 2) {
            updateBossAi(idx);
         } else {
            sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][Math.abs(random.nextInt() % 4)];
         }
      } else if(mapCollision[(sprites[idx][spriteY] + sprites[idx][spriteH] + 4) / 20][(sprites[idx][spriteX] + 4) / 20] == 18
         && mapCollision[(sprites[idx][spriteY] + sprites[idx][spriteH] + 4) / 20][(sprites[idx][spriteX] + sprites[idx][spriteW] - 4) / 20] == 18) {
         sprites[idx][spriteY] += sprites[idx][spriteMoveSpeed];
      } else if(sprites[idx][spriteMoveMode] == 1) {
         sprites[idx][spriteMoveMode] = 0;
      } else if(sprites[idx][spriteMoveMode] == 2) {
         updateBossAi(idx);
      } else {
         sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][Math.abs(random.nextInt() % 4)];
      }
    }

    private void moveMonster(int idx) {
      // Mode 0 waits 21 frames and then chases only when the player is within 120 px on both axes;
      // the movement code below still steps the monster, so it wanders meanwhile.
      if(sprites[idx][spriteMoveMode] == 0) {
         sprites[idx][spriteFrameCnt]++;
         if(sprites[idx][spriteFrameCnt] > 20) {
            sprites[idx][spriteFrameCnt] = 0;
            if(Math.abs(stats[statX] - sprites[idx][spriteX]) < 120 && Math.abs(stats[statY] - sprites[idx][spriteY]) < 120) {
               sprites[idx][spriteMoveMode] = 1;
            }
         }
      } else {
         // Chasing faces the player vertically unless the Y values are equal, and only then
         // horizontally.
         if(stats[statY] > sprites[idx][spriteY]) {
            sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][3];
         } else if(stats[statY] < sprites[idx][spriteY]) {
            sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][2];
         } else if(stats[statX] > sprites[idx][spriteX]) {
            sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][1];
         } else if(stats[statX] < sprites[idx][spriteX]) {
            sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][0];
         }
         // Type 4 starts a ranged attack when the player is within 50 px on either axis: roughly 5
         // chances in 50 per frame.
         if(sprites[idx][spriteType] == 4) {
            if((Math.abs(sprites[idx][spriteX] - stats[statX]) < 50 || Math.abs(sprites[idx][spriteY] - stats[statY]) < 50) && stats[statState] < 8
               && Math.abs(random.nextInt() % 50) < 5) {
               sprites[idx][spriteState] = 5;
               sprites[idx][spriteTimer] = 0;
            }
         } else if(Math.abs(sprites[idx][spriteX] - stats[statX]) < sprites[idx][spriteW] && Math.abs(sprites[idx][spriteY] - stats[statY]) < sprites[idx][spriteH] && stats[statState] < 8) {
            // Other types in contact face the player on the larger axis and attack with about 4
            // chances in 15 per frame.
            if(Math.abs(sprites[idx][spriteX] - stats[statX]) > Math.abs(sprites[idx][spriteY] - stats[statY])) {
               if(sprites[idx][spriteX] - stats[statX] > 0) {
                  sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][0];
                  sprites[idx][spriteTargetX] = sprites[idx][spriteX] - 16;
                  sprites[idx][spriteTargetY] = sprites[idx][spriteY];
               } else {
                  sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][1];
                  sprites[idx][spriteTargetX] = sprites[idx][spriteX] + sprites[idx][spriteW];
                  sprites[idx][spriteTargetY] = sprites[idx][spriteY];
               }
            } else if(sprites[idx][spriteY] - stats[statY] > 0) {
               sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][2];
               sprites[idx][spriteTargetX] = sprites[idx][spriteX];
               sprites[idx][spriteTargetY] = sprites[idx][spriteY] - 12;
            } else {
               sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][3];
               sprites[idx][spriteTargetX] = sprites[idx][spriteX];
               sprites[idx][spriteTargetY] = sprites[idx][spriteY] + 16;
            }
            if(Math.abs(random.nextInt() % 15) > 10) {
               sprites[idx][spriteState] = 5;
               sprites[idx][spriteTimer] = 0;
            }
         }
      }
      // Steps 2 px in the facing direction, kept between 4 and 380 minus the size on each axis,
      // when both cells ahead are walkable. When blocked, a chase drops to mode 0 and a wanderer
      // turns to a random direction.
      if(sprites[idx][spriteDir] == spriteAnimTable[sprites[idx][spriteType]][0]) {
         if(sprites[idx][spriteX] > 4) {
            if(mapCollision[(sprites[idx][spriteY] + 10) / 20][(sprites[idx][spriteX] - 2) / 20] == 18
               && mapCollision[(sprites[idx][spriteY] + sprites[idx][spriteH]) / 20][(sprites[idx][spriteX] - 2) / 20] == 18) {
               sprites[idx][spriteX] -= 2;
            } else if(sprites[idx][spriteMoveMode] >= 1) {
               sprites[idx][spriteMoveMode] = 0;
            } else {
               sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][Math.abs(random.nextInt() % 4)];
            }
         } else if(sprites[idx][spriteMoveMode] >= 1) {
            sprites[idx][spriteMoveMode] = 0;
         } else {
            sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][Math.abs(random.nextInt() % 4)];
         }
      } else if(sprites[idx][spriteDir] == spriteAnimTable[sprites[idx][spriteType]][1]) {
         if(sprites[idx][spriteX] < 380 - sprites[idx][spriteW]) {
            if(mapCollision[(sprites[idx][spriteY] + 10) / 20][(sprites[idx][spriteX] + sprites[idx][spriteW] + 2) / 20] == 18
               && mapCollision[(sprites[idx][spriteY] + sprites[idx][spriteH]) / 20][(sprites[idx][spriteX] + sprites[idx][spriteW] + 2) / 20] == 18) {
               sprites[idx][spriteX] += 2;
            } else if(sprites[idx][spriteMoveMode] >= 1) {
               sprites[idx][spriteMoveMode] = 0;
            } else {
               sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][Math.abs(random.nextInt() % 4)];
            }
         } else if(sprites[idx][spriteMoveMode] >= 1) {
            sprites[idx][spriteMoveMode] = 0;
         } else {
            sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][Math.abs(random.nextInt() % 4)];
         }
      } else if(sprites[idx][spriteDir] == spriteAnimTable[sprites[idx][spriteType]][2]) {
         if(sprites[idx][spriteY] > 4) {
            if(mapCollision[(sprites[idx][spriteY] + 10 - 2) / 20][(sprites[idx][spriteX] + 4) / 20] == 18
               && mapCollision[(sprites[idx][spriteY] + 10 - 2) / 20][(sprites[idx][spriteX] + sprites[idx][spriteW] - 4) / 20] == 18) {
               sprites[idx][spriteY] -= 2;
            } else if(sprites[idx][spriteMoveMode] >= 1) {
               sprites[idx][spriteMoveMode] = 0;
            } else {
               sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][Math.abs(random.nextInt() % 4)];
            }
         } else if(sprites[idx][spriteMoveMode] >= 1) {
            sprites[idx][spriteMoveMode] = 0;
         } else {
            sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][Math.abs(random.nextInt() % 4)];
         }
      } else if(sprites[idx][spriteY] < 380 - sprites[idx][spriteH]) {
         if(mapCollision[(sprites[idx][spriteY] + sprites[idx][spriteH] + 2) / 20][(sprites[idx][spriteX] + 4) / 20] == 18
            && mapCollision[(sprites[idx][spriteY] + sprites[idx][spriteH] + 2) / 20][(sprites[idx][spriteX] + sprites[idx][spriteW] - 4) / 20] == 18) {
            sprites[idx][spriteY] += 2;
         } else if(sprites[idx][spriteMoveMode] >= 1) {
            sprites[idx][spriteMoveMode] = 0;
         } else {
            sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][Math.abs(random.nextInt() % 4)];
         }
      } else if(sprites[idx][spriteMoveMode] >= 1) {
         sprites[idx][spriteMoveMode] = 0;
      } else {
         sprites[idx][spriteDir] = spriteAnimTable[sprites[idx][spriteType]][Math.abs(random.nextInt() % 4)];
      }
    }

    private void spawnRandomItem(int threshold)
    {
      // Drops are off while itemCooldown is set. A full bag sets it and shows "bag full" once.
      if(!itemCooldown) {
         int slot = findEmptyBagSlot();
         if(slot < 0) {
            itemCooldown = true;
            subState = 25;
         } else if(Math.abs(random.nextInt() % 30) > threshold) {
            bagItems[slot] = Math.abs(random.nextInt() % 11);
            // Item 8 is never dropped: item 1 takes its place.
            if(bagItems[slot] == 8) {
               bagItems[slot] = 1;
            }
            stats[statRewardId] = bagItems[slot];
            if(!questDoneFlag) {
               subState = 29;
            }
         }
      }
    }

    /**
     * When FIRE has armed npcCheckFlag, an NPC whose box overlaps the 10x10 probe runs the script
     * slot picked by its type. Type 9 uses slot 3 on map 1 and slot 2 elsewhere.
     */
    private void updateNpc(int idx, Graphics g) {
      // NPC types 7 to 11 map to images 0 to 4.
      ui.drawNpc(sprites[idx][spriteType] - 7, sprites[idx][spriteX] + cameraX, sprites[idx][spriteY] + cameraY, g);
      if(npcCheckFlag) {
         if(sprites[idx][spriteX] + sprites[idx][spriteW] > playerHitX && sprites[idx][spriteX] < playerHitX + 10
            && sprites[idx][spriteY] + sprites[idx][spriteH] > playerHitY && sprites[idx][spriteY] < playerHitY + 10) {
            // Clearing the flag means only the first NPC in depth order reacts to a press.
            npcCheckFlag = false;
            System.out.println(sprites[idx][spriteType]);
            if(sprites[idx][spriteType] == 7) {
               pendingScript = 1;
               subState = 4;
            } else if(sprites[idx][spriteType] == 8) {
               pendingScript = 2;
               subState = 4;
            } else if(sprites[idx][spriteType] == 9) {
               if(mapId == 1) {
                  pendingScript = 3;
               } else {
                  pendingScript = 2;
               }
               subState = 4;
            } else if(sprites[idx][spriteType] == 10) {
               pendingScript = 4;
               subState = 4;
            } else if(sprites[idx][spriteType] == 11) {
               pendingScript = 0;
               subState = 4;
            }
         }
      }
    }

    // 可被普通攻击打碎的物体
    private void updateBreakable(int idx, Graphics g) {
      // The box image depends on its state: 0 intact, 1 breaking, 2 open.
      ui.drawMoneyBox(sprites[idx][spriteState], sprites[idx][spriteX] + cameraX, sprites[idx][spriteY] + cameraY, g);
      if(sprites[idx][spriteState] == 0) {
         // Only a sword swing (state 5) breaks it, tested against a 20x20 box at the attack
         // origin; skill shots pass.
         if(stats[statState] == 5 && sprites[idx][spriteX] + 15 > stats[statAtkX] && sprites[idx][spriteX] < stats[statAtkX] + 20
            && sprites[idx][spriteY] + 15 > stats[statAtkY] && sprites[idx][spriteY] < stats[statAtkY] + 20) {
            sprites[idx][spriteState] = 1;
            shakeFlag = true;
         }
      } else if(sprites[idx][spriteState] == 1) {
         // After 11 frames the box opens and its cell becomes walkable.
         sprites[idx][spriteFrameCnt]++;
         if(sprites[idx][spriteFrameCnt] > 10) {
            sprites[idx][spriteFrameCnt] = 0;
            sprites[idx][spriteState] = 2;
            // The cell is found from the box's middle: a box on tile (c,r) sits at (20c+2, 20r-3),
            // and (20r+7)/20 and (20c+10)/20 give r and c again.
            mapCollision[(sprites[idx][spriteY] + 10) / 20][(sprites[idx][spriteX] + 8) / 20] = 18;
            // On maps 6 and 7 one particular box row runs script 0 while its key stat is still 0;
            // the row number depends on object order in the map file. Other boxes roll a drop with
            // threshold 20, rolls of 21 to 29.
            if(mapId == 6) {
               if(idx == 24 && stats[statDoorKeyA] == 0) {
                  pendingScript = 0;
                  subState = 4;
               }
            } else if(mapId == 7) {
               if(idx == 13 && stats[statDoorKeyB] == 0) {
                  pendingScript = 0;
                  subState = 4;
               }
            } else {
               spawnRandomItem(20);
            }
         }
      }
    }

    // 路牌: 调查后显示目的地名称
    private void updateSignpost(int idx, Graphics g) {
      // Read with FIRE when the 14x14 area at statAtkX/Y overlaps it. destinationId picks the place
      // name for banner state 14. The sprite rows checked here depend on object order in each map
      // file.
      g.drawImage(ImageBank.roadMarkImage, sprites[idx][spriteX] + cameraX, sprites[idx][spriteY] + cameraY, Graphics.TOP | Graphics.LEFT);
      if(signpostCheckFlag) {
         if(sprites[idx][spriteX] + sprites[idx][spriteW] > stats[statAtkX] && sprites[idx][spriteX] < stats[statAtkX] + 14
            && sprites[idx][spriteY] + sprites[idx][spriteH] > stats[statAtkY] && sprites[idx][spriteY] < stats[statAtkY] + 14) {
            // Cleared so one press reads one signpost; a row not listed keeps the previous
            // destinationId.
            signpostCheckFlag = false;
            subState = 14;
            if(mapId == 1) {
               if(idx == 19) {
                  destinationId = 3;
               } else if(idx == 4) {
                  destinationId = 4;
               } else if(idx == 12) {
                  destinationId = 2;
               }
            } else if(mapId == 2) {
               if(idx == 7) {
                  destinationId = 1;
               }
            } else if(mapId == 3) {
               if(idx == 26) {
                  destinationId = 1;
               }
            } else if(mapId == 4) {
               if(idx == 35) {
                  destinationId = 1;
               } else if(idx == 15) {
                  destinationId = 5;
               }
            } else if(mapId == 5) {
               if(idx == 14) {
                  destinationId = 4;
               } else if(idx == 2) {
                  destinationId = 6;
               }
            } else if(mapId == 6) {
               if(idx == 12) {
                  destinationId = 5;
               } else if(idx == 3) {
                  destinationId = 7;
               }
            }
         }
      }
    }

    private void checkWarp(int idx) {
      // The player's feet band, 16 to 28 px below the top, must overlap the 20x20 warp tile.
      if(sprites[idx][spriteX] + 20 > stats[statX] && sprites[idx][spriteX] < stats[statX] + 20
         && sprites[idx][spriteY] + 20 > stats[statY] + 16 && sprites[idx][spriteY] < stats[statY] + 28) {
         // In town a warp runs script slot 0 and pushes the player 8 px back against the facing,
         // so they no longer stand on the warp when the script ends.
         if(mapId == 1) {
            pendingScript = 0;
            subState = 4;
            if(stats[statDir] == 0) {
               stats[statX] += 8;
            } else if(stats[statDir] == 28) {
               stats[statX] -= 8;
            } else if(stats[statDir] == 84) {
               stats[statY] += 8;
            } else if(stats[statDir] == 56) {
               stats[statY] -= 8;
            }
         } else {
            // Elsewhere the warp sets the target map and an arrival point chosen by target map and
            // facing; subState 0 then fades out and loads it.
            mapId = sprites[idx][spriteArg];
            subState = 0;
            if(mapId == 1) {
               if(stats[statDir] == 0) {
                  stats[statX] = 360;
                  stats[statY] = 120;
               } else if(stats[statDir] == 28) {
                  stats[statX] = 20;
                  stats[statY] = 240;
               } else {
                  stats[statX] = 200;
                  stats[statY] = 20;
               }
            } else if(mapId == 2) {
               stats[statX] = 20;
               stats[statY] = 140;
            } else if(mapId == 3) {
               stats[statX] = 360;
               stats[statY] = 280;
            } else if(mapId == 4) {
               if(stats[statDir] == 84) {
                  stats[statX] = 220;
                  stats[statY] = 360;
               } else {
                  stats[statX] = 360;
                  stats[statY] = 160;
               }
            } else if(mapId == 5) {
               if(stats[statDir] == 28) {
                  stats[statX] = 20;
                  stats[statY] = 180;
               } else {
                  stats[statX] = 360;
                  stats[statY] = 40;
               }
            } else if(mapId == 6) {
               if(stats[statDir] == 84) {
                  stats[statX] = 360;
                  stats[statY] = 40;
               } else if(stats[statDir] == 28) {
                  stats[statX] = 20;
                  stats[statY] = 180;
               }
            } else if(mapId == 7) {
               if(stats[statDir] == 84) {
                  stats[statX] = 20;
                  stats[statY] = 332;
               } else if(stats[statDir] == 28) {
                  stats[statX] = 360;
                  stats[statY] = 40;
               }
            } else if(mapId == 8) {
               if(stats[statDir] == 56) {
                  stats[statX] = 360;
                  stats[statY] = 40;
               } else if(stats[statDir] == 84) {
                  stats[statX] = 40;
                  stats[statY] = 352;
               }
            } else if(mapId == 9) {
               stats[statX] = 360;
               stats[statY] = 40;
            }
         }
         // Clears held keys so a held direction does not carry into the new map or the script.
         resetKeys();
      }
    }

    // 面向上方调查时触发对应NPC脚本
    private void checkMarkers() {
      // The flag is cleared before any test, so one press checks the markers once.
      if(markerCheckFlag) {
         markerCheckFlag = false;
         if(stats[statDir] == 84) {
            for(int i = 0; i < npcCount; i++) {
               // Markers react only when the player faces up. The 20x20 marker must overlap the
               // 10x10 probe; when several match, the last one's slot runs.
               if(npcRects[i][idxX] + 20 > playerHitX && npcRects[i][idxX] < playerHitX + 10
                  && npcRects[i][idxY] + 20 > playerHitY && npcRects[i][idxY] < playerHitY + 10) {
                  pendingScript = i;
                  subState = 4;
               }
            }
         }
      }
    }

    private void addEffect(int type, int x, int y) {
      // Takes the first free of 20 slots; when all are busy the effect is dropped.
      int i = 0;
      while(i < 20) {
         if(effects[i][effectActive] == 0) {
            effects[i][effectActive] = 1;
            effects[i][effectX] = x;
            effects[i][effectY] = y;
            effects[i][effectFrame] = 0;
            effects[i][effectType] = type;
            return;
         }
         i++;
      }
    }

    private void drawEffects(Graphics g) {
      for(int i = 0; i < 20; i++) {
         if(effects[i][effectActive] == 1) {
            // The frame advances every second call and the slot frees after frame 4, so each
            // effect lasts 10 frames.
            ui.drawFog(effects[i][effectFrame], effects[i][effectX] + cameraX, effects[i][effectY] + cameraY, g);
            if(effects[i][effectActive] == 0) {
               effects[i][effectTimer]++;
               if(effects[i][effectTimer] > 1) {
                  effects[i][effectFrame]++;
                  effects[i][effectTimer] = 0;
               }
               if(effects[i][effectFrame] > 4) {
                  effects[i][effectFrame] = 0;
                  effects[i][effectActive] = 0;
               }
            } else {
               effects[i][effectTimer]++;
               if(effects[i][effectTimer] > 1) {
                  effects[i][effectFrame]++;
                  effects[i][effectTimer] = 0;
               }
               if(effects[i][effectFrame] > 4) {
                  effects[i][effectFrame] = 0;
                  effects[i][effectActive] = 0;
               }
            }
         }
      }
    }

    // 对话文字逐字显示
    private boolean drawScrollText(Graphics g) {
      // At the end the cursor is reset for the next dialog and true is returned.
      if(textIndex == textLength) {
         textIndex = 0;
         textX2 = 12;
         textY2 = 166;
         return true;
      }
      frameCounter++;
      // One character every 4 frames, drawn on top of earlier ones without clearing.
      if(frameCounter > 3) {
         frameCounter = 0;
         g.setColor(0xFFFFFF);
         g.setFont(gameFont);
         g.drawString("" + textChars[textIndex], textX2, textY2, Graphics.TOP | Graphics.LEFT);
         textX2 += charWidth;
         textIndex++;
         // Lines wrap past x 160 with a gap of fontHeight+1.
         if(textX2 > 160) {
            textX2 = 12;
            textY2 += fontHeight + 1;
            if(textY2 > 192) {
               textX2 = 12;
               textY2 = 166;
               ui.drawMissionBoard(g);
               // When the box is full the board is redrawn empty, and the index steps back so the
               // character drawn at the end of the old page appears again on the new one.
               textIndex--;
            }
         }
      }
      return false;
    }

    private void drawBar(Graphics g) {
      ui.drawBloodBoard(2, 8, g);
      g.setColor(0xFF0000);
      // Bars are 2 px tall and as wide as the pixel values from recalcStats.
      g.fillRect(15, 9, stats[statHpPx], 2);
      g.setColor(0x0000FF);
      g.fillRect(15, 15, stats[statMpPx], 2);
    }

    private void drawStats(Graphics g) {
      g.drawImage(ImageBank.heroInfoBoardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      ui.drawNumber(59, 69, stats[statHp], g);
      ui.drawNumber(59, 89, stats[statMp], g);
      ui.drawNumber(59, 109, stats[statAttack], g);
      ui.drawNumber(59, 127, stats[statDefense], g);
      ui.drawNumber(59, 148, stats[statLevel], g);
    }

    private int findEmptyBagSlot() {
      // Returns the lowest empty cell, or -1 when all 12 are used.
      for(int i = 0; i < 12; i++) {
         if(bagItems[i] == -1) return i;
      }
      return -1;
    }

    private void drawBagPanel(Graphics g) {
      g.drawImage(ImageBank.boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      g.drawImage(ImageBank.toolsTitleImage, 20, 4, Graphics.TOP | Graphics.LEFT);
      g.drawImage(ImageBank.useImage, 10, 189, Graphics.TOP | Graphics.LEFT);
      g.drawImage(ImageBank.exitImage, 140, 189, Graphics.TOP | Graphics.LEFT);
      for(int i = 0; i < 12; i++) {
         // drawTools gets -1 for empty cells.
         ui.drawTools(bagItems[i], bagSlotPos[i][0], bagSlotPos[i][1], g);
      }
      g.setFont(gameFont);
      g.setColor(0xFFFFFF);
      // An empty cell shows a price of 0 and a "no item" line.
      if(bagItems[bagCursor] != -1) {
         ui.drawNumber(38, 162, itemSellPrice[bagItems[bagCursor]], g);
         g.drawString(itemDescs[bagItems[bagCursor]][0], 13, 87, Graphics.TOP | Graphics.LEFT);
         g.drawString(itemDescs[bagItems[bagCursor]][1], 13, 87 + fontHeight, Graphics.TOP | Graphics.LEFT);
      } else {
         ui.drawNumber(38, 162, 0, g);
         g.drawString("没有物品", 13, 87, Graphics.TOP | Graphics.LEFT);
      }
      ui.drawSmallNumber(113, 162, stats[statMoney], g);
      g.drawImage(ImageBank.handImage, bagSlotPos[bagCursor][0] + 6, bagSlotPos[bagCursor][1] + 6, Graphics.TOP | Graphics.LEFT);
    }

    // 使用背包中选中的道具
    private void useBagItem() {
      // Item ids follow itemNames. The items that raise statLevel rebuild the derived stats from it
      // through recalcStats; the others keep what they add.
      switch(bagItems[bagCursor]) {
         case 0:
            stats[statHp] += 60;
            break;
         case 1:
            // Item 1 refills HP to the level maximum by the same formula as recalcStats.
            stats[statHp] = 100 + 20 * stats[statLevel];
            break;
         case 2:
            stats[statMp] += 60;
            break;
         case 3:
            stats[statMp] = 50 + 20 * stats[statLevel];
            break;
         case 4:
            stats[statDefense] += 10;
            break;
         case 5:
            // Items 5, 7 and 11 raise the level, and recalcStats then rebuilds attack and defence
            // from the level alone, dropping any bonus earlier items added.
            stats[statLevel] += 10;
            recalcStats();
            break;
         case 6:
            stats[statDefense] += 15;
            break;
         case 7:
            stats[statLevel] += 15;
            recalcStats();
            break;
         case 8:
            stats[statAttack] += 30;
            break;
         case 9:
            stats[statAttack] += 10;
            break;
         case 10:
            stats[statAttack] += 20;
            break;
         case 11:
            stats[statLevel] += 30;
            recalcStats();
            break;
         default:
            break;
      }
      itemCooldown = false;
      // The cell empties even when it was already empty; the bar widths are then recomputed from
      // the new pools.
      bagItems[bagCursor] = -1;
      stats[statHpPx] = stats[statHp] / stats[statHpBars];
      stats[statMpPx] = stats[statMp] / stats[statMpBars];
    }

    private void selectPrevBagItem() {
      // Left and right wrap across all 12 cells; up and down move between the two rows of six and
      // stop at the edge.
      if(bagCursor > 0) {
         bagCursor--;
      } else {
         bagCursor = 11;
      }
    }

    private void selectNextBagItem() {
      if(bagCursor < 11) {
         bagCursor++;
      } else {
         bagCursor = 0;
      }
    }

    private void selectBagRowUp() {
      if(bagCursor - 6 >= 0) {
         bagCursor -= 6;
      }
    }

    private void selectBagRowDown() {
      if(bagCursor + 6 < 12) {
         bagCursor += 6;
      }
    }

    private int calcStatusFlag(int questId) {
      // For the asked quest: 3 done, 2 taken, 0 otherwise. For a different quest: 1 while any
      // quest is taken or done, 0 with none. Opcode -20 stores this for scripts.
      if(stats[statQuestId] == questId) {
         if(stats[statQuestState] == 2) return 3;
         if(stats[statQuestState] == 1) return 2;
         return 0;
      }
      if(stats[statQuestState] == 2) return 1;
      if(stats[statQuestState] == 1) return 1;
      return 0;
    }

    private void drawQuestScreen(Graphics g) {
      String targetNames[] = {"腐尸", "兽人", "树怪", "", "石头怪", "", "死亡之虫", "", "腐尸"};
      String questTexts[] = {"去沼泽干掉15只腐尸", "去雪地干掉20只兽人", "去幽暗之森干掉25只树怪",
         "送口信给法师", "去草地干掉25只石头怪", "送口信给皮货商人",
         "去骷髅城杀死20只死亡之虫", "送口信给富人", "去骷髅城干掉25个腐尸"};
      g.drawImage(ImageBank.missionBoardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      g.setFont(gameFont);
      g.setColor(0xFF0000);
      // Quests 4, 6 and 8 are errands with no kill count, so they show "not done" instead of a
      // tally.
      if(stats[statQuestState] == 1) {
         g.drawString(questTexts[stats[statQuestId] - 1], 13, 46, Graphics.TOP | Graphics.LEFT);
         if(stats[statQuestId] != 4 && stats[statQuestId] != 6 && stats[statQuestId] != 8) {
            g.drawString("已杀死：" + targetNames[stats[statQuestId] - 1]
               + stats[statQuestKills] + "只", 13, 159, Graphics.TOP | Graphics.LEFT);
         } else {
            g.drawString("任务没有完成！", 13, 159, Graphics.TOP | Graphics.LEFT);
         }
      } else if(stats[statQuestState] == 0) {
         g.drawString("没有任务！", 13, 46, Graphics.TOP | Graphics.LEFT);
         g.drawString("没有任务！", 13, 159, Graphics.TOP | Graphics.LEFT);
      } else {
         g.drawString(questTexts[stats[statQuestId] - 1], 13, 46, Graphics.TOP | Graphics.LEFT);
         g.drawString("任务已经完成！", 13, 159, Graphics.TOP | Graphics.LEFT);
      }
    }

    // 商店界面: mode 1 为购买, 否则为出售
    private void drawShopScreen(int mode, Graphics g) {
      g.drawImage(ImageBank.boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      g.drawImage(ImageBank.exitImage, 140, 189, Graphics.TOP | Graphics.LEFT);
      g.setFont(gameFont);
      g.setColor(0xFFFFFF);
      // Buying lists shopOrder; selling lists the bag, with shopCursor pointing into it.
      if(mode == 1) {
         g.drawImage(ImageBank.shopTitleImage, 20, 4, Graphics.TOP | Graphics.LEFT);
         g.drawImage(ImageBank.buyImage, 10, 189, Graphics.TOP | Graphics.LEFT);
         for(int i = 0; i < 12; i++) {
            ui.drawTools(shopOrder[i], bagSlotPos[i][0], bagSlotPos[i][1], g);
         }
         if(shopOrder[shopCursor] != -1) {
            ui.drawNumber(38, 162, itemBuyPrice[shopOrder[shopCursor]], g);
            g.drawString(itemDescs[shopOrder[shopCursor]][0], 13, 87, Graphics.TOP | Graphics.LEFT);
            g.drawString(itemDescs[shopOrder[shopCursor]][1], 13, 87 + fontHeight, Graphics.TOP | Graphics.LEFT);
         } else {
            ui.drawNumber(38, 162, 0, g);
            g.drawString("没有物品", 13, 87, Graphics.TOP | Graphics.LEFT);
         }
      } else {
         g.drawImage(ImageBank.toolsTitleImage, 20, 4, Graphics.TOP | Graphics.LEFT);
         g.drawImage(ImageBank.sellImage, 10, 189, Graphics.TOP | Graphics.LEFT);
         for(int i = 0; i < 12; i++) {
            ui.drawTools(bagItems[i], bagSlotPos[i][0], bagSlotPos[i][1], g);
         }
         if(bagItems[shopCursor] != -1) {
            ui.drawNumber(38, 162, itemSellPrice[bagItems[shopCursor]], g);
            g.drawString(itemDescs[bagItems[shopCursor]][0], 13, 87, Graphics.TOP | Graphics.LEFT);
            g.drawString(itemDescs[bagItems[shopCursor]][1], 13, 87 + fontHeight, Graphics.TOP | Graphics.LEFT);
         } else {
            ui.drawNumber(38, 162, 0, g);
            g.drawString("没有物品", 13, 87, Graphics.TOP | Graphics.LEFT);
         }
      }
      ui.drawSmallNumber(113, 162, stats[statMoney], g);
      g.drawImage(ImageBank.handImage, bagSlotPos[shopCursor][0] + 6, bagSlotPos[shopCursor][1] + 6, Graphics.TOP | Graphics.LEFT);
    }

    // 商店买卖选中的道具
    private void tradeShopItem() {
      int slot = findEmptyBagSlot();
      // The free slot is checked before the money, so a full bag shows "bag full" even when the
      // player could not afford the item.
      if(shopMode == 1) {
         if(slot < 0) {
            bagFullReturn = 12;
            subState = 25;
         } else if(stats[statMoney] >= itemBuyPrice[shopOrder[shopCursor]]) {
            bagItems[slot] = shopOrder[shopCursor];
            stats[statMoney] -= itemBuyPrice[shopOrder[shopCursor]];
         } else {
            subState = 17;
         }
      } else if(bagItems[shopCursor] != -1) {
         // Item 8 cannot be sold; selling an empty cell does nothing.
         if(bagItems[shopCursor] != 8) {
            stats[statMoney] += itemSellPrice[bagItems[shopCursor]];
            bagItems[shopCursor] = -1;
            itemCooldown = false;
         } else {
            subState = 19;
         }
      }
    }

    private void selectPrevShopItem() {
      if(shopCursor > 0) {
         shopCursor--;
      } else {
         shopCursor = 11;
      }
    }

    private void selectNextShopItem() {
      if(shopCursor < 11) {
         shopCursor++;
      } else {
         shopCursor = 0;
      }
    }

    private void selectShopRowUp() {
      if(shopCursor - 6 >= 0) {
         shopCursor -= 6;
      }
    }

    private void selectShopRowDown() {
      if(shopCursor + 6 < 12) {
         shopCursor += 6;
      }
    }

    private void drawShopMenu(Graphics g) {
      int menuX = 53;
      int menuY = 69;
      g.drawImage(ImageBank.shopMenuImage, menuX, menuY, Graphics.TOP | Graphics.LEFT);
      // The hand points at the row for shopMenuCursor, 18 px per row.
      g.drawImage(ImageBank.handImage, menuX + 33, menuY + shopMenuCursor * 18 + 14, Graphics.TOP | Graphics.LEFT);
    }

    private void confirmShopMenu() {
      if(shopMenuCursor == 0) {
         shopMode = 1;
         subState = 12;
      } else if(shopMenuCursor == 1) {
         shopMode = 0;
         subState = 12;
      } else {
         subState = 3;
      }
    }

    private void shopMenuUp() {
      if(shopMenuCursor > 0) {
         shopMenuCursor--;
      }
    }

    private void shopMenuDown() {
      if(shopMenuCursor < 2) {
         shopMenuCursor++;
      }
    }

    private void loadStory() {
      try {
         InputStream stream = getClass().getResourceAsStream("/s.dat");
         // readUTF reads one string with a 2-byte length prefix, so the whole story is a single
         // modified UTF-8 string of at most 65535 bytes.
         storyText = new DataInputStream(stream).readUTF();
         stream.close();
      } catch(Exception e) {
         System.out.println("cann't open story file ");
      }
    }

    private boolean drawStory(Graphics g) {
      int length = storyText.length();
      char chars[] = storyText.toCharArray();
      // Same typing scheme as drawScrollText but one character every 3 frames, wrapping at x 160
      // and starting a new page below y 176.
      if(storyIndex == length) {
         storyIndex = 0;
         textCharX = 10;
         textCharY = 16;
         return true;
      }
      frameCounter++;
      if(frameCounter > 2) {
         frameCounter = 0;
         g.setColor(0x000000);
         g.setFont(gameFont);
         ui.drawOutlinedString("" + chars[storyIndex], 0xFFFFFF, textCharX, textCharY, g);
         textCharX += charWidth;
         storyIndex++;
         if(textCharX > 160) {
            textCharX = 10;
            textCharY += fontHeight + 1;
            if(textCharY > 176) {
               textCharX = 10;
               textCharY = 16;
               ui.drawFullBoard(g);
               storyIndex--;
            }
         }
      }
      // The back icon is drawn every frame.
      ui.drawBackIcon(0, 0, 199, g);
      return false;
    }

    /**
     * Indexed by mapId (0 to 11) in mode 0 and by destinationId otherwise.
     */
    private void drawDestination(int target, int mode, Graphics g) {
      String placeNames[] = {"", "马提莱斯城", "死亡沼泽", "城郊草地", "幽暗之森", "雪山村", "极冰之地",
         "骷髅城堡第一层", "骷髅城堡第二层", "骷髅城堡第三层", "龙宫第一层", "龙宫第二层"};
      if(mode == 0) {
         ui.drawCenteredMessage(placeNames[mapId], g);
      } else {
         ui.drawCenteredMessage("前往" + placeNames[target], g);
      }
    }

    private void drawMainMenu(Graphics g) {
      String items[] = {"开始游戏", "继续游戏", "游戏帮助", "关于我们", "退出游戏"};
      // The end entries use different arrow images on the left or right side.
      if(mainMenuCursor > 0 && mainMenuCursor < mainMenuCount - 1) {
         ui.drawArrow(4, 40, 177, g);
         ui.drawArrow(6, 120, 177, g);
      } else if(mainMenuCursor == 0) {
         ui.drawArrow(5, 40, 177, g);
         ui.drawArrow(6, 120, 177, g);
      } else if(mainMenuCursor == mainMenuCount - 1) {
         ui.drawArrow(4, 40, 177, g);
         ui.drawArrow(7, 120, 177, g);
      }
      g.setFont(gameFont);
      g.setColor(0x000000);
      // Every entry is centred using the width of the first, which works because all five have
      // four characters.
      ui.drawOutlinedString(items[mainMenuCursor], 0xFFFFFF, (176 - gameFont.stringWidth(items[0])) / 2, 178, g);
    }

    private void drawOptionsMenu(Graphics g) {
      String musicItems[] = {"音乐开启", "音乐关闭"};
      String items[] = {"继续游戏", "游戏帮助", "保存退出"};
      int itemWidth = gameFont.stringWidth(items[0]);
      int left = (176 - itemWidth) / 2;
      // The options are centred vertically as a block of three lines.
      int top = (208 - fontHeight * items.length) / 2;
      ui.drawBoardArea(left - 20, top, itemWidth + 40, fontHeight * optionsCount, g);
      ui.drawArrow(4, left - 20, top + optionsCursor * fontHeight, g);
      ui.drawArrow(6, left + itemWidth + 4, top + optionsCursor * fontHeight, g);
      g.setFont(gameFont);
      for(int i = 0; i < items.length; i++) {
         if(optionsCursor == i) {
            g.setColor(0xFF0000);
         } else {
            g.setColor(0x000000);
         }
         ui.drawOutlinedString(items[i], 0xFFFFFF, (176 - gameFont.stringWidth(items[i])) / 2, top, g);
         top += fontHeight;
      }
      ui.drawBackIcon(0, 1, 197, g);
      ui.drawBackIcon(1, 166, 197, g);
    }

    private void selectMainUp() {
      // The main menu cursor stops at both ends instead of wrapping.
      if(menuMode == 0 && mainMenuCursor > 0) {
         mainMenuCursor--;
      }
    }

    private void selectMainDown() {
      if(menuMode == 0 && mainMenuCursor < mainMenuCount - 1) {
         mainMenuCursor++;
      }
    }

    private void optionsUp() {
      // The options cursor moves only while menuMode is 1.
      if(menuMode == 1) {
         if(optionsCursor > 0) {
            optionsCursor--;
         }
      } else if(subMenuCursor > 0) {
         subMenuCursor--;
      }
    }

    private void optionsDown() {
      if(menuMode == 1) {
         if(optionsCursor < optionsCount - 1) {
            optionsCursor++;
         }
      } else if(subMenuCursor < subMenuCount - 1) {
         subMenuCursor++;
      }
    }

    private int getMenuAction() {
      // Main menu cursor positions 0 to 4 map straight to actions 0 to 4.
      if(menuMode == 0) {
         if(mainMenuCursor == 0) return 0;
         if(mainMenuCursor == 1) return 1;
         if(mainMenuCursor == 2) return 2;
         if(mainMenuCursor == 3) return 3;
         return 4;
      }
      if(menuMode == 1) {
         if(optionsCursor == 0) return 5;
         if(optionsCursor == 1) return 2;
         return 7;
      }
      if(subMenuCursor == 0) return 10;
      if(subMenuCursor == 1) return 11;
      if(subMenuCursor == 2) return 12;
      return 13;
    }

    // mode 0 为游戏帮助, 否则为关于我们
    private void drawHelpScreen(int mode, Graphics g) {
      String helpLines[] = {"游戏帮助", "游戏玩法:", "玩家要消灭邪恶的骷髅王。", "操作方式：",
         "左/4键:向左移动", "右/6键:向右移动", "上/2键:向上移动", "下/8键:向下移动",
         "5键:普通攻击", "1键:使用技能", "3键:使用当前技能", "7键:属性面板",
         "0键:物品面板", "9键:任务面板", "#键:暂停游戏"};
      String aboutLines[] = {"关于我们", "开发商:", "示例软件", "工作室", "公司网址:",
         "www.studio.example", "开发人员:", "游戏策划:张三", "程序设计:李四", "游戏美工:王五"};
      // scrollY moves every line together; the clip below hides lines outside the board window.
      int lineY = scrollY;
      int length;
      String lines[];
      if(mode == 0) {
         length = helpLines.length;
         lines = helpLines;
      } else {
         length = aboutLines.length;
         lines = aboutLines;
      }
      ui.drawFullBoard(g);
      // Text is clipped to a 160x166 window, and the full clip is restored at the end.
      g.setClip(8, 18, 160, 166);
      g.setFont(gameFont);
      for(int i = 0; i < length; i++) {
         if(i == 0) {
            ui.drawOutlinedString(lines[i], 0xFFFFFF, (176 - gameFont.stringWidth(lines[i])) / 2, lineY, g);
         } else {
            g.setColor(0xFFFFFF);
            g.drawString(lines[i], 8, lineY, Graphics.TOP | Graphics.LEFT);
         }
         lineY += fontHeight + 1;
      }
      ui.drawBackIcon(1, 167, 199, g);
      g.setClip(0, 0, 176, 208);
    }

    // 从脚本文件读取指定脚本的整数表, 字符串表与字节码
    private void loadScript(int slot, int scriptId) {
      try {
         InputStream stream = getClass().getResourceAsStream("/sss.dat");
         DataInputStream data = new DataInputStream(stream);
         // /sss.dat starts with a count, then one 8-byte entry per script, of which the second int
         // is an offset measured from the end of that table.
         int scriptCount = data.readInt();
         data.skip(scriptId * 8);
         data.readInt();
         // With 5 scripts and scriptId 2: after the count, skip 16 bytes, read entry 2, skip the
         // remaining 16 bytes of the table, then skip offset bytes to the script.
         int offset = data.readInt();
         data.skip((scriptCount - scriptId - 1) * 8);
         data.skip(offset);
         // Each script holds three counts, then its ints, its UTF strings and its bytecode; the
         // counts must fit 33, 15 and 390.
         int intCount = data.readInt();
         int stringCount = data.readInt();
         int codeLength = data.readInt();
         for(int i = 0; i < intCount; i++) {
            scriptInts[slot][i] = data.readInt();
         }
         for(int i = 0; i < stringCount; i++) {
            scriptStrings[slot][i] = data.readUTF();
         }
         for(int i = 0; i < codeLength; i++) {
            scriptCode[slot][i] = data.readByte();
         }
         stream.close();
      } catch(Exception e) {
         System.out.println("cann't open script file ");
      }
    }

    // 脚本解释器, 每帧执行一条指令
    private void runScript(int slot, Graphics g) {
      // Each call runs one instruction. Operand bytes index the slot's int table, so they must lie
      // in 0 to 32. An unknown opcode leaves the position unchanged, so it is read again on the
      // next frame.
      switch(scriptCode[slot][scriptPos[slot]]) {
         case -91:
            // -91 and -5 end the script and return to play.
            scriptPos[slot] = 0;
            subState = 3;
            break;
         case -90:
            // -90 switches to the slot named by an int; this slot restarts from 0 next time.
            scriptPos[slot]++;
            pendingScript = scriptInts[slot][scriptCode[slot][scriptPos[slot]]];
            subState = 4;
            scriptPos[slot] = 0;
            break;
         case -24:
            // -24 makes every monster in the loaded rows inert and sets the boss to shooting.
            for(int index = 0; index < spriteEnd; index++) {
               if(sprites[index][spriteType] <= 5) {
                  sprites[index][spriteState] = 10;
               }
               if(sprites[index][spriteType] == 5) {
                  sprites[index][spriteState] = 6;
               }
            }
            scriptPos[slot]++;
            break;
         case -23:
            scriptPos[slot]++;
            // -23 walks to a tile row: an int of 9 sets the target Y to 180.
            scriptTargetY = scriptInts[slot][scriptCode[slot][scriptPos[slot]]] * 20;
            subState = 35;
            scriptPos[slot]++;
            break;
         case -22:
            scriptPos[slot]++;
            // -22 sets the facing the scripted walk states rely on.
            stats[statDir] = scriptInts[slot][scriptCode[slot][scriptPos[slot]]];
            scriptPos[slot]++;
            break;
         case -21:
            {
               scriptPos[slot]++;
               int item = scriptInts[slot][scriptCode[slot][scriptPos[slot]]];
               scriptPos[slot]++;
               int amount = scriptInts[slot][scriptCode[slot][scriptPos[slot]]];
               int freeSlot = findEmptyBagSlot();
               // -21 gives an item. Id 12 adds the amount to money instead, and with a full bag
               // the item replaces cell 0.
               if(item == 12) {
                  stats[statMoney] += amount;
               } else if(freeSlot < 0) {
                  bagItems[0] = item;
               } else {
                  bagItems[freeSlot] = item;
               }
               scriptPos[slot]++;
               break;
            }
         case -20:
            scriptPos[slot]++;
            // -20 stores calcStatusFlag of the quest id in the second operand into the first
            // operand's int.
            scriptInts[slot][scriptCode[slot][scriptPos[slot]]] = calcStatusFlag(scriptInts[slot][scriptCode[slot][scriptPos[slot] + 1]]);
            scriptPos[slot] += 2;
            break;
         case -19:
            scriptPos[slot]++;
            // -19 changes map through the normal fade and load, ending the script.
            mapId = scriptInts[slot][scriptCode[slot][scriptPos[slot]]];
            subState = 0;
            scriptPos[slot] = 0;
            break;
         case -18:
            {
               scriptPos[slot]++;
               int statIndex = scriptInts[slot][scriptCode[slot][scriptPos[slot]]];
               scriptPos[slot]++;
               int value = scriptInts[slot][scriptCode[slot][scriptPos[slot]]];
               // -18 writes any stat by raw index.
               stats[statIndex] = value;
               scriptPos[slot]++;
               break;
            }
         case -17:
            scriptPos[slot]++;
            // -17 copies one int into another.
            scriptInts[slot][scriptCode[slot][scriptPos[slot]]] = scriptInts[slot][scriptCode[slot][scriptPos[slot] + 1]];
            scriptPos[slot]++;
            scriptPos[slot]++;
            break;
         case -16:
            scriptPos[slot]++;
            // -16 walks to a tile column, the horizontal twin of -23.
            scriptTargetX = scriptInts[slot][scriptCode[slot][scriptPos[slot]]] * 20;
            subState = 34;
            scriptPos[slot]++;
            break;
         case -15:
            scriptPos[slot]++;
            for(int index = 0; index < spriteEnd; index++) {
               if(sprites[index][spriteType] <= 5) {
                  // -15 sets every monster and the boss to one state.
                  sprites[index][spriteState] = scriptInts[slot][scriptCode[slot][scriptPos[slot]]];
               }
            }
            scriptPos[slot]++;
            break;
         case -14:
            // -14 holds the camera for 21 frames.
            subState = 36;
            scriptPos[slot]++;
            break;
         case -13:
            scriptPos[slot]++;
            // -13 pans to a pixel point given by two ints.
            panTargetX = scriptInts[slot][scriptCode[slot][scriptPos[slot]]];
            scriptPos[slot]++;
            panTargetY = scriptInts[slot][scriptCode[slot][scriptPos[slot]]];
            subState = 33;
            scriptPos[slot]++;
            break;
         case -12:
            {
               scriptPos[slot]++;
               int tile = scriptInts[slot][scriptCode[slot][scriptPos[slot]]];
               scriptPos[slot]++;
               int col = scriptInts[slot][scriptCode[slot][scriptPos[slot]]];
               scriptPos[slot]++;
               int row = scriptInts[slot][scriptCode[slot][scriptPos[slot]]];
               // -12 puts a blocking tile at a cell with a burst; -11 does the same with a
               // walkable tile.
               mapTiles[row][col] = tile;
               mapCollision[row][col] = 17;
               drawBurst(col * 20, row * 20, 0);
               scriptPos[slot]++;
               break;
            }
         case -11:
            {
               scriptPos[slot]++;
               int tile = scriptInts[slot][scriptCode[slot][scriptPos[slot]]];
               scriptPos[slot]++;
               int col = scriptInts[slot][scriptCode[slot][scriptPos[slot]]];
               scriptPos[slot]++;
               int row = scriptInts[slot][scriptCode[slot][scriptPos[slot]]];
               mapTiles[row][col] = tile;
               mapCollision[row][col] = 18;
               drawBurst(col * 20, row * 20, 0);
               scriptPos[slot]++;
               break;
            }
         case -10:
            scriptPos[slot]++;
            // -10 ends the script and sets subState to an int, which can enter any game state.
            subState = scriptInts[slot][scriptCode[slot][scriptPos[slot]]];
            scriptPos[slot] = 0;
            break;
         case -9:
            scriptPos[slot]++;
            // -9 copies stats[int b] into int a.
            scriptInts[slot][scriptCode[slot][scriptPos[slot]]] = stats[scriptInts[slot][scriptCode[slot][scriptPos[slot] + 1]]];
            scriptPos[slot]++;
            scriptPos[slot]++;
            break;
         case -8:
            scriptPos[slot]++;
            // -8 takes quest int a.
            stats[statQuestState] = 1;
            stats[statQuestId] = scriptInts[slot][scriptCode[slot][scriptPos[slot]]];
            scriptPos[slot]++;
            break;
         case -7:
            scriptPos[slot]++;
            // -7 shows a short message for 11 frames; -6 types a dialog in state 31.
            dialogText = scriptStrings[slot][scriptCode[slot][scriptPos[slot]]];
            subState = 32;
            scriptPos[slot]++;
            break;
         case -6:
            scriptPos[slot]++;
            textLength = scriptStrings[slot][scriptCode[slot][scriptPos[slot]]].length();
            textChars = scriptStrings[slot][scriptCode[slot][scriptPos[slot]]].toCharArray();
            ui.drawMissionBoard(g);
            subState = 31;
            scriptPos[slot]++;
            break;
         case -5:
            scriptPos[slot] = 0;
            subState = 3;
            break;
         case -3:
            {
               scriptPos[slot]++;
               // -3 jumps to the sum of three signed operand bytes, up to 381: bytes 100, 100 and
               // 50 jump to 250. A sum of 0 or less falls through to the next instruction.
               int target = scriptCode[slot][scriptPos[slot]] + scriptCode[slot][scriptPos[slot] + 1] + scriptCode[slot][scriptPos[slot] + 2];
               if(target > 0) {
                  scriptPos[slot] = target;
                  break;
               }
               scriptPos[slot] += 3;
               break;
            }
         case -2:
            scriptPos[slot]++;
            break;
         case -1:
            {
               // 条件跳转: 条件成立时继续执行, 否则跳到目标位置
               int left = scriptInts[slot][scriptCode[slot][scriptPos[slot] + 1]];
               byte op = scriptCode[slot][scriptPos[slot] + 2];
               int right = scriptInts[slot][scriptCode[slot][scriptPos[slot] + 3]];
               int target = scriptCode[slot][scriptPos[slot] + 4] + scriptCode[slot][scriptPos[slot] + 5] + scriptCode[slot][scriptPos[slot] + 6];
               switch(op) {
                  case -103:
                     if(left < right) {
                        scriptPos[slot] += 7;
                        break;
                     }
                     scriptPos[slot] = target;
                     break;
                  case -102:
                     if(left > right) {
                        scriptPos[slot] += 7;
                        break;
                     }
                     scriptPos[slot] = target;
                     break;
                  case -101:
                     if(left != right) {
                        scriptPos[slot] += 7;
                        break;
                     }
                     scriptPos[slot] = target;
                     break;
                  case -100:
                     if(left == right) {
                        scriptPos[slot] += 7;
                        break;
                     }
                     scriptPos[slot] = target;
                     break;
                  default:
                     break;
               }
               break;
            }
         default:
            break;
      }
    }

    private void sortDrawOrder() {
      int count = 0;
      // Keeps rows within one sprite size of the screen; hidden rows at y -1000 drop out.
      // drawOrder has 30 entries, so at most 30 rows may be in view at once.
      for(int i = 0; i < spriteEnd; i++) {
         if(sprites[i][spriteX] + cameraX > -sprites[i][spriteW]
            && sprites[i][spriteX] + cameraX < 176 + sprites[i][spriteW]
            && sprites[i][spriteY] + cameraY > -sprites[i][spriteH]
            && sprites[i][spriteY] + cameraY < 208 + sprites[i][spriteH]) {
            drawOrder[count++] = i;
         }
      }
      drawCount = count;
      // 按Y坐标冒泡排序(实现渲染深度)
      for(int i = drawCount - 1; i > 0; i--) {
         for(int j = 0; j < i; j++) {
            if(sprites[drawOrder[j]][spriteY] + sprites[drawOrder[j]][spriteH]
               > sprites[drawOrder[j + 1]][spriteY] + sprites[drawOrder[j + 1]][spriteH]) {
               int tmp = drawOrder[j];
               drawOrder[j] = drawOrder[j + 1];
               drawOrder[j + 1] = tmp;
            }
         }
      }
    }

}
