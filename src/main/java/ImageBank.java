/*
 * Loads the game's PNG resources into fields and draws parts of them on a 176x208 screen. The
 * loaders are grouped by when they are needed: logo, base and common images are loaded once, while
 * the game, scene, hero and enemy loaders take a flag that either loads images or nulls them and
 * calls System.gc. Most draw methods treat an image as a strip or grid of equal frames. They clip
 * to one frame at the target point, draw the whole image shifted left or up by that frame's
 * offset, then reset the clip to the full screen. Each loader catches any exception, prints a
 * message and skips the images after the one that failed, so a draw method depends on its image
 * having loaded.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ImageBank {
	/**
	 * Public static images can be read and replaced from any class without an ImageBank instance,
	 * and loading them through any instance sets the one shared copy.
	 */
	public static Image logoImage;
	public static Image titleImage;
	public static Image houseImage; 				
	public static Image roadMarkImage; 
	public static Image numberImage; 
	public static Image heroInfoBoardImage; 
	public static Image boardImage; 
	public static Image missionBoardImage; 
	public static Image handImage;
	public static Image shopTitleImage;
	public static Image toolsTitleImage;
	public static Image buyImage,sellImage,useImage,exitImage;
	public static Image bombImage,magicBombImage;  			
	public static Image bugImage; 							 	
	public static Image shopMenuImage;
	
	private Image backImage; 							
	private Image dialogImage;
	private Image heroImage;						  	
	private Image bloodBoardImage;						
	private Image fogImage; 							
	private Image shadowImage;
	private Image toolsImage; 							
	private Image npcImage; 							
	private Image moneyBoxImage;
	/**
	 * Filled by loadSceneImages with one 20x20 tile per entry, in the order the sheet is sliced;
	 * its length depends on the mission.
	 */
	public static Image sceneImages[];
	/**
	 * Slot N-1 holds the file enemyN. drawMidEnemy draws slot 4 and drawLargeEnemy slot 5.
	 */
	private Image enemyImages[] = new Image[6]; 
	/**
	 * Entries 0 and 1 come from files; entries 2 to 7 are rotated copies made from them in
	 * loadBaseImages.
	 */
	private Image arrowImages[] = new Image[8];
	/**
	 * Index 0 holds tree1 and index 1 tree2, set per mission by loadGameImages.
	 */
	public static Image treeImages[] = new Image[2]; 	
	
	/**
	 * Strip frame numbers for the walk cycle. drawHero and drawEnemy step their index through 0,
	 * 1, 2 and wrap, which reads frames 1, 2, 1.
	 */
	private int walkFrames[] = {1,2,1,3};
	/**
	 * Shared by every drawHero call in state 1 and advanced once per such call, so the walk speed
	 * follows the draw rate.
	 */
	private int walkFrameIndex; 
		
	/**
	 * backImage holds two 9x9 icons side by side. Index 0 shows the left one, any other value
	 * shows the right one, and the clip hides the icon not chosen.
	 */
	public void drawBackIcon(int index, int x, int y, Graphics g) {
	    g.setClip(x, y, 9, 9); 
	    if(index == 0)
	        g.drawImage(backImage,x, y,g.TOP|g.LEFT); 
	    else
	        g.drawImage(backImage, x-9, y, g.TOP | g.LEFT); 
	    // Resets the clip to the whole screen, as every clipped draw in this class does, so later
	    // drawing is not cut to this icon.
	    g.setClip(0, 0, 176, 208); 
	}
	
	/**
	 * index 0 to 7 selects an arrowImages entry, which is drawn whole with no clip.
	 */
	public void drawArrow(int index, int x, int y, Graphics g) {
        g.drawImage(arrowImages[index], x, y, g.TOP|g.LEFT);
    }
	
	public void loadLogoImage() {
		try {
			logoImage = Image.createImage("/logo.png");
		} 
		catch (Exception e) {
			System.out.println("cann't load logo image.");
		}
	}
	
	public void loadBaseImages() {
	    try {
	    	titleImage = Image.createImage("/title.png");
	    	// logoImage is loaded again here even if loadLogoImage already set it.
	    	logoImage = Image.createImage("/logo.png");
	    	dialogImage = Image.createImage("/dialog.png"); 
	        backImage = Image.createImage("/back.png"); 
	        numberImage = Image.createImage("/number.png"); 
	        heroInfoBoardImage = Image.createImage("/heroinfoboard.png"); 
	        boardImage = Image.createImage("/board.png"); 
	        missionBoardImage = Image.createImage("/missionboard.png");
	        handImage = Image.createImage("/hand.png"); 
	        shopTitleImage = Image.createImage("/shoptitle.png");
	        toolsTitleImage = Image.createImage("/toolstitle.png");
	        buyImage = Image.createImage("/buy.png"); 
	        sellImage = Image.createImage("/sell.png"); 
	        useImage = Image.createImage("/use.png"); 
	        exitImage = Image.createImage("/exit.png"); 
	        // Both source arrows must load before the rotated copies, which read them.
	        arrowImages[0] = Image.createImage("/arrow1.png"); 
	        arrowImages[1] = Image.createImage("/arrow2.png"); 
	        // Each copy takes the 14x16 region at the source's origin. ROT180 keeps it 14x16,
	        // while the ROT270 and ROT90 copies in entries 4 to 7 come out 16 wide and 14 tall.
	        arrowImages[2] = Image.createImage(arrowImages[0],0,0,14,16, Sprite.TRANS_ROT180); 
	        arrowImages[3] = Image.createImage(arrowImages[1],0,0,14,16, Sprite.TRANS_ROT180); 
	        arrowImages[4] = Image.createImage(arrowImages[0],0,0,14,16, Sprite.TRANS_ROT270); 
	        arrowImages[5] = Image.createImage(arrowImages[1],0,0,14,16, Sprite.TRANS_ROT270); 
	        arrowImages[6] = Image.createImage(arrowImages[0],0,0,14,16, Sprite.TRANS_ROT90); 
	        arrowImages[7] = Image.createImage(arrowImages[1],0,0,14,16, Sprite.TRANS_ROT90); 
	    } 
	    catch(Exception e) {
	        // If a source arrow fails to load, every derived arrow after it is skipped as well.
	        System.out.println("cann't load base image."); 
	    }
	}

	/**
	 * Loads the images used by the shadow, fog, blood board, tools and money box draws, plus the
	 * static road mark.
	 */
	public void loadCommonImages() {
	    try {
	        shadowImage = Image.createImage("/shadow.png"); 
	        fogImage = Image.createImage("/fog.png"); 
	        bloodBoardImage = Image.createImage("/bloodboard.png"); 
	        toolsImage = Image.createImage("/tools.png");  
	        roadMarkImage = Image.createImage("/roadmark.png");
	        moneyBoxImage = Image.createImage("/moneybox.png");
	    } 
	    catch(Exception e) {
	        System.out.println("cann't load common image."); 
	    }
	}
	
	/**
	 * Mission ranges pick the set: below 3, tree1 and house; 3 and 4, tree1 only; 5 and 6, tree2
	 * and house; 7 and above, nothing. Missions 1 and 5 also load the NPC and shop menu. Unloading
	 * clears all five images whatever the mission.
	 */
	public void loadGameImages(int nowMissionIndex, boolean loadOrUnload) {
		if(loadOrUnload) { 
			
			try {
				// Negative mission indices also fall into this branch.
				if(nowMissionIndex<3) { 
					treeImages[0] = Image.createImage("/tree1.png"); 
					houseImage = Image.createImage("/house.png"); 					
					if(nowMissionIndex == 1) { 
						npcImage = Image.createImage("/npc.png"); 
						shopMenuImage = Image.createImage("/shopmenu.png");
					}
				} 
				else if(nowMissionIndex>=3 && nowMissionIndex<=4) { 
					treeImages[0] = Image.createImage("/tree1.png"); 
				}
				else if(nowMissionIndex>=5 && nowMissionIndex<=6) { 
					treeImages[1] = Image.createImage("/tree2.png"); 
					houseImage = Image.createImage("/house.png"); 	
					if(nowMissionIndex == 5) { 
						npcImage = Image.createImage("/npc.png"); 
						shopMenuImage = Image.createImage("/shopmenu.png");
					}
				}
			}
			catch(Exception e) {
				System.out.println("cann't load game image.");  
			}
		}
		else {
			treeImages[0] = null; 
			treeImages[1] = null; 
			npcImage = null; 
			houseImage = null; 
			shopMenuImage = null;
			// The references are nulled before the collection request, so the images can be
			// reclaimed if nothing else holds them.
			System.gc();
		}
	}

	
	/**
	 * Slices one tile sheet into sceneImages. Missions up to 2 use scene1, 3 and 4 use scene2, 5
	 * and 6 use scene3, and 7 or more use scene4.
	 */
	public void loadSceneImages(int nowMissionIndex, boolean loadOrUnload) {
	    Image sceneImages_temp; 
	    String sceneImageNames[] = {"/scene1.png","/scene2.png","/scene3.png","/scene4.png"}; 
	    int fileIndex = 0; 
	    int imageAmount = 0; 
	    int blockAmount = 0; 
	    int leftEdge = 0;
	    int rightEdge = 0; 
	    
	    // Each imageAmount matches the number of slices the loop makes. For missions up to 2,
	    // blocks 0 to 5 give two images each (12), blocks 6 to 8 give four each (12) and blocks 9
	    // to 20 give one each (12), for 36. The other cases add up the same way to 45, 37 and 19.
	    if(nowMissionIndex<=2) { 
	        fileIndex = 0; 
	        blockAmount = 21; 
	        imageAmount = 36; 
	        // Each branch replaces sceneImages with a new array, on load and on unload alike.
	        sceneImages = new Image[imageAmount]; 
	        leftEdge = 6; 
	        rightEdge = 8;
	    }
	    else if(nowMissionIndex == 3 || nowMissionIndex == 4) { 
	        fileIndex = 1; 
	        blockAmount = 25; 
	        imageAmount = 45; 
	        sceneImages = new Image[imageAmount]; 
	        leftEdge = 11; 
	        rightEdge = 13; 
	    } 
	    else if(nowMissionIndex == 5 || nowMissionIndex == 6) {
	        fileIndex = 2; 
	        blockAmount = 21; 
	        imageAmount= 37;
	        sceneImages = new Image[imageAmount]; 
	        leftEdge = 7; 
	        rightEdge = 9; 
	    } 
	    else if(nowMissionIndex >= 7) { 
	        fileIndex = 3; 
	        blockAmount = 16; 
	        imageAmount = 19; 
	        sceneImages = new Image[imageAmount]; 
	    }
	    
	    if(loadOrUnload) {
	        try {
	            int nowW = 0; 
	            int nowH = 0; 
	            int k = 0; 
	            sceneImages_temp = Image.createImage(sceneImageNames[fileIndex]);
	            
	            // Pre-fills every slot with a blank mutable 20x20 image, since single-copy blocks
	            // are drawn through the slot's Graphics, which only a mutable image provides.
	            // Slots reassigned from a region become immutable copies.
	            for(int j=0;j<imageAmount;j++) { 
	                sceneImages[j] = Image.createImage(20, 20); 
	            } 
	            
	            // Slice the tile sheet into 20x20 blocks, adding transformed copies for edge tiles
	            for(int i=0;i<blockAmount;i++) { 
	                // k is the next free slot, and each block advances it by the number of images
	                // it makes.
	                if(fileIndex < 3) { 
	                    // Blocks before leftEdge yield the tile and its left-right mirror, in
	                    // consecutive slots.
	                    if(i < leftEdge) { 
	                        sceneImages[k++] = Image.createImage(sceneImages_temp,nowW,nowH,20,20,Sprite.TRANS_NONE);
	                        sceneImages[k++] = Image.createImage(sceneImages_temp,nowW,nowH,20,20,Sprite.TRANS_MIRROR); 
	                        nowW += 20; 						                  
	                    }
	                    else if(i>=leftEdge && i<=rightEdge){ 
	                        sceneImages[k++] = Image.createImage(sceneImages_temp,nowW,nowH,20,20,Sprite.TRANS_NONE);
	                        sceneImages[k++] = Image.createImage(sceneImages_temp,nowW,nowH,20,20,Sprite.TRANS_ROT90);
	                        sceneImages[k++] = Image.createImage(sceneImages_temp,nowW,nowH,20,20,Sprite.TRANS_ROT180);
	                        sceneImages[k++] = Image.createImage(sceneImages_temp,nowW,nowH,20,20,Sprite.TRANS_ROT270);
	                        nowW += 20; 
	                    }
	                    else { 
	                        // Draws the sheet shifted so the 20x20 block at (nowW, nowH) lands on
	                        // the slot's blank image, whose size clips the rest.
	                        sceneImages[k++].getGraphics().drawImage(sceneImages_temp,-nowW,-nowH,Graphics.TOP|Graphics.LEFT);
	                        nowW += 20; 
	                    }
	                }
	                else { 
	                    // scene4 mirrors its first three blocks and rotates none.
	                    if(i < 3) {
	                        sceneImages[k++] = Image.createImage(sceneImages_temp,nowW,nowH,20,20,Sprite.TRANS_NONE);
	                        sceneImages[k++] = Image.createImage(sceneImages_temp,nowW,nowH,20,20,Sprite.TRANS_MIRROR); 
	                        nowW += 20; 
	                    }
	                    else { 
	                        sceneImages[k++].getGraphics().drawImage(sceneImages_temp,-nowW,-nowH, Graphics.TOP|Graphics.LEFT); 
	                        nowW += 20; 
	                    }
	                } 
	                // The sheet holds eight blocks per row. After the block at x 140, nowW reaches
	                // 160, so the next block starts at x 0, 20 px lower. Block i therefore sits at
	                // ((i%8)*20, (i/8)*20).
	                if(nowW>140) { 
	                    nowW = 0; 
	                    nowH += 20;
	                }
	            }
	            
	            // Drops the sheet so that only the slices stay referenced.
	            sceneImages_temp = null; 
	        }
	        catch(Exception e) {
	            // If the sheet itself fails to load, every slot of the new array stays null; a
	            // later failure leaves the remaining slots blank.
	            System.out.println("cann't load scene image."); 
	        }
	    }
	    else { 
	        // Nulls the imageAmount slots of the array allocated above.
	        for(int i=0;i<imageAmount;i++) {
	            sceneImages[i] = null; 
	        }
	    }
	    // Runs after both loading and unloading.
	    System.gc();
	}
	/**
	 * Loads or drops the hero strip together with the magic bomb image.
	 */
	public void loadHeroImages(boolean loadOrUnload) {
	    if(loadOrUnload) { 
	        try {
	            heroImage = Image.createImage("/hero.png"); 
	            magicBombImage = Image.createImage("/magicbomb.png");
	        }
	        catch(Exception e) {
	            System.out.println("Can't read Hero image."); 
	        }
	    } 
	    else { 
	        heroImage = null; 
	        magicBombImage = null; 
	        System.gc();
	    }
	}
	
	/**
	 * The file enemyN goes in slot N-1, the index drawEnemy receives as enemyType. Missions 0,
	 * 1 and 5 load no enemy. Mission 9 also loads the bug and bomb images.
	 */
	public void loadEnemyImages(int nowMissionIndex, boolean loadOrUnload) {
	    if(loadOrUnload) {
	        try{
	            // Missions 2 and 8 both load enemy1, and missions 6 and 7 both load enemy2; any
	            // index outside those listed loads nothing.
	            if(nowMissionIndex == 2) { 
	                enemyImages[0] = Image.createImage("/enemy1.png"); 
	            }
	            else if(nowMissionIndex == 3) { 
	                enemyImages[2] = Image.createImage("/enemy3.png"); 
	            }
	            else if(nowMissionIndex == 4) { 
	                enemyImages[3] = Image.createImage("/enemy4.png"); 
	            }
	            else if(nowMissionIndex == 6) { 
	            	enemyImages[1] = Image.createImage("/enemy2.png"); 
	            }
	            else if(nowMissionIndex == 7) { 
	                enemyImages[1] = Image.createImage("/enemy2.png"); 
	            }
	            else if(nowMissionIndex == 8) { 
	                enemyImages[0] = Image.createImage("/enemy1.png"); 
	            }
	            else if(nowMissionIndex == 9) { 
	                enemyImages[4] = Image.createImage("/enemy5.png"); 
	                bugImage = Image.createImage("/bug.png"); 
	                enemyImages[5] = Image.createImage("/enemy6.png"); 
	                bombImage = Image.createImage("/bomb.png");
	            }
	        } 
	        catch(Exception e) {
	            System.out.println("cann't load enemy image."); 
	        }
	    }
	    else {
	        // Unloading clears all six slots whatever the mission, but leaves bugImage and
	        // bombImage set.
	        for(int i=0;i<6;i++) {
	            enemyImages[i] = null;
	        }
	        System.gc();
	    }
	}

	/**
	 * heroImage holds 20x28 frames, one row per facing, and facing is the row's offset: 0, 28, 56
	 * or 84. State 0 or 8 shows frame 0, 5 shows frame 3, 6 frame 4, 2 frame 5 and 4 frame 6. Any
	 * other state draws nothing.
	 */
	public void drawHero(int state, int facing, int sX, int sY, Graphics g) {
	    g.setClip(sX,sY,20,28); 
	    if(state == 0 || state == 8) { 
	        g.drawImage(heroImage, sX, sY-facing, g.TOP|g.LEFT);
	    }
	    else if(state == 1) { 
	        // The walk offsets run 20, 40, 20 px as walkFrameIndex goes 0, 1, 2 and wraps,
	        // advancing on each walking draw.
	        g.drawImage(heroImage, sX-walkFrames[walkFrameIndex]*20, sY-facing,g.TOP|g.LEFT); 
	        walkFrameIndex ++;
	        if(walkFrameIndex >2) { walkFrameIndex = 0; }
	        
	    }
	    else if(state == 5) { 
	        g.drawImage(heroImage, sX-60, sY-facing,g.TOP|g.LEFT);
	    }
	    else if(state == 6) { 
	        g.drawImage(heroImage, sX-80, sY-facing,g.TOP|g.LEFT);
	    }
	    else if(state == 2) { 
	        g.drawImage(heroImage, sX-100, sY-facing,g.TOP|g.LEFT);
	    }
	    else if(state == 4) { 
	        g.drawImage(heroImage, sX-120, sY-facing,g.TOP|g.LEFT);
	    }
	    g.setClip(0, 0, 176, 208);
	}
	
	/**
	 * enemyType selects the enemyImages slot, whose frames are frameWidth by frameHeight in one
	 * row. frameValue[enemyIndex][7] counts draws and [6] holds the walk step.
	 */
	public void drawEnemy(int enemyType, int state, int facing, int sX, int sY, int frameWidth, int frameHeight, int frameValue[][], int enemyIndex, Graphics g) {
	    // frameValue[enemyIndex] must have at least 8 entries, and its [6] must be a valid
	    // walkFrames index on entry.
	    g.setClip(sX,sY, frameWidth, frameHeight); 
	    // State 0 shows frame 0, and states other than 0, 1, 4, 5 and 6 draw nothing.
	    if(state == 0) { 
	        g.drawImage(enemyImages[enemyType], sX, sY-facing, g.TOP|g.LEFT);
	    }
	    else if(state == 1) {
	        // Every third walking draw advances [6] through 0, 1, 2, giving strip frames 1, 2, 1
	        // from walkFrames. States 5, 6 and 4 show frames 3, 4 and 5.
	        g.drawImage(enemyImages[enemyType], sX-walkFrames[frameValue[enemyIndex][6]]*frameWidth,sY-facing,g.TOP|g.LEFT);
	        frameValue[enemyIndex][7] ++;
	        if(frameValue[enemyIndex][7]>2) { frameValue[enemyIndex][7]=0; frameValue[enemyIndex][6]++; }
	        if(frameValue[enemyIndex][6]>2) { frameValue[enemyIndex][6]=0; }
	    }
	    else if(state == 5) { 
	        g.drawImage(enemyImages[enemyType], sX-frameWidth-frameWidth-frameWidth, sY-facing,g.TOP|g.LEFT);
	    }
	    else if(state == 6) { 
	        g.drawImage(enemyImages[enemyType], sX-frameWidth-frameWidth-frameWidth-frameWidth, sY-facing,g.TOP|g.LEFT);
	    }
		else if(state == 4) { 
		    g.drawImage(enemyImages[enemyType], sX-frameWidth-frameWidth-frameWidth-frameWidth-frameWidth, sY-facing,g.TOP|g.LEFT);
		}
	    g.setClip(0, 0, 176, 208);
	}
	
	/**
	 * Draws slot 4 as 24x28 frames. States 0 and 5 both show frame 1, state 6 frame 2 and state 4
	 * frame 3; other states draw nothing.
	 */
	public void drawMidEnemy(int state, int facing, int sX, int sY, int frameValue[][], int enemyIndex, Graphics g) {
	    g.setClip(sX,sY,24,28);
	    if(state == 0) { 
	        g.drawImage(enemyImages[4], sX-24, sY-facing, g.TOP|g.LEFT);
	    }
	    else if(state == 1) {
	        // Walking shows frame [6], which wraps after 1, so frames 0 and 1 alternate. They
	        // switch on every third draw, as [7] counts 0, 1, 2 and resets.
	        g.drawImage(enemyImages[4], sX-frameValue[enemyIndex][6]*24,sY-facing,g.TOP|g.LEFT);
	        frameValue[enemyIndex][7] ++;
	        if(frameValue[enemyIndex][7]>2) { frameValue[enemyIndex][7]=0; frameValue[enemyIndex][6]++; }
	        if(frameValue[enemyIndex][6]>1) { frameValue[enemyIndex][6]=0; }
	    }
	    else if(state == 5) { 
	        g.drawImage(enemyImages[4], sX-24, sY-facing,g.TOP|g.LEFT);
	    }
	    else if(state == 6) { 
	        g.drawImage(enemyImages[4], sX-24-24, sY-facing,g.TOP|g.LEFT);
	    }
	    else if(state == 4) { 
	        g.drawImage(enemyImages[4], sX-24-24-24, sY-facing,g.TOP|g.LEFT);
	    }
	    g.setClip(0, 0, 176, 208);
	}
	
	/**
	 * Uses slot 5 with 28x26 frames. States 0, 3 and -1 show frame 0. Walking alternates
	 * frames 1 and 2, changing every third draw. States 2, 5, 6 and 4 show frames 2 to 5.
	 */
	public void drawLargeEnemy(int state, int facing, int sX, int sY, int frameValue[][], int enemyIndex, Graphics g) {
	    g.setClip(sX,sY,28,26); 
	    if(state == 0 || state == 3 || state == -1) { 
	        g.drawImage(enemyImages[5], sX, sY-facing, g.TOP|g.LEFT);
	    }
	    else if(state == 1) {
	        // The extra 28 px skips frame 0, so [6] values 0 and 1 map to frames 1 and 2.
	        g.drawImage(enemyImages[5], sX-28-frameValue[enemyIndex][6]*28,sY-facing,g.TOP|g.LEFT);
	        frameValue[enemyIndex][7] ++;
	        if(frameValue[enemyIndex][7]>2) { frameValue[enemyIndex][7]=0; frameValue[enemyIndex][6]++; }
	        if(frameValue[enemyIndex][6]>1) { frameValue[enemyIndex][6]=0; }
	    }
	    else if(state == 2) { 
	        g.drawImage(enemyImages[5], sX-28-28, sY-facing,g.TOP|g.LEFT);
	    }
	    else if(state == 5) { 
	        g.drawImage(enemyImages[5], sX-28-28-28, sY-facing,g.TOP|g.LEFT);
	    }
	    else if(state == 6) { 
	        g.drawImage(enemyImages[5], sX-28-28-28-28, sY-facing,g.TOP|g.LEFT);
	    }
	    else if(state == 4) { 
	        g.drawImage(enemyImages[5], sX-28-28-28-28-28, sY-facing,g.TOP|g.LEFT);
	    }
	    g.setClip(0, 0, 176, 208);
	}
	
/**
     * npc image
     * @param frame
     * @param sX
     * @param sY
     * @param g
     */
    public void drawNpc(int frame, int sX, int sY, Graphics g) {
    	// NPC frames are 20x28, the same size as the hero's.
    	g.setClip(sX,sY,20,28); 
        // frame picks the 20 px frame of the NPC strip directly.
        g.drawImage(npcImage, sX-frame*20, sY,g.TOP|g.LEFT);
        g.setClip(0, 0, 176, 208);
    }
    
    /**
     * money box image
     * @param state
     * @param sX
     * @param sY
     * @param g
     */
    public void drawMoneyBox(int state, int sX, int sY, Graphics g) {
        // Two 15x15 frames side by side: state 0 shows the first, state 1 the second, and other
        // states draw nothing.
        g.setClip(sX,sY,15,15); 
        if(state == 0) { 
            g.drawImage(moneyBoxImage, sX, sY,g.TOP|g.LEFT);
        }
        else if(state == 1) {
            g.drawImage(moneyBoxImage, sX-15, sY,g.TOP|g.LEFT);
        }
        g.setClip(0, 0, 176, 208);
    }

	public void drawFog(int frame, int sX, int sY, Graphics g) {
	    g.setClip(sX,sY,16,16); 
	    // frame picks the 16 px frame of the fog strip.
	    g.drawImage(fogImage, sX-frame*16, sY,g.TOP|g.LEFT);
	    g.setClip(0,0,176,208); 
	}
	
	/**
	 * Drawn whole with no clip, so the image's own size sets the area covered.
	 */
	public void drawShadow(int sX, int sY, Graphics g) {
		g.drawImage(shadowImage,sX,sY,g.TOP|g.LEFT);
	}

	
	public void drawBloodBoard(int sX, int sY, Graphics g) {
	    g.drawImage(bloodBoardImage, sX, sY, g.TOP|g.LEFT);
	}

	public void drawTools(int item, int sX, int sY, Graphics g) {
	    g.setClip(sX,sY,15,15); 
	    // item picks the 15 px icon of the tools strip.
	    g.drawImage(toolsImage, sX-item*15, sY, g.TOP|g.LEFT);
	    g.setClip(0,0,176,208); 
	}

	/**
	 * Shows num as exactly five digits with leading zeros, taking digit d from x 7*d of a strip of
	 * 7x12 cells. Digits step 6 px, so each cell overlaps the next by one column. For 1234 the
	 * digits are 0, 1, 2, 3, 4. From 100000 up only the low five digits show, and num should be
	 * non-negative, since % keeps a negative sign.
	 */
	public void drawSmallNumber(int sX,int sY,int num, Graphics g) {
	    int nowNum = sX; 
	    int n[] = new int[5]; 
	    n[0] = (num % 100000 )/10000; 
	    n[1] = (num % 10000) / 1000; 
	    n[2] = (num % 1000) / 100; 
	    n[3] = (num % 100) / 10; 
	    n[4] = (num) % 10; 
	    for(int i = 0; i < 5; i++) {
	        g.setClip(nowNum,sY,7,12); 
	        g.drawImage(numberImage, nowNum-7*n[i], sY, g.TOP|g.LEFT);
	        g.setClip(0,0,176,208); 
	        nowNum += 6;
	    }
	}

	/**
	 * Works like drawSmallNumber with six digits. n[0] is not reduced, so the range is 0 to
	 * 999999; for example, 52 draws as 000052.
	 */
	public void drawNumber(int sX,int sY,int num, Graphics g) {
	    int nowNum = sX; 
	    int n[] = new int[6]; 
	    n[0] = num/100000; 
	    n[1] = (num % 100000 )/10000; 
	    n[2] = (num % 10000) / 1000; 
	    n[3] = (num % 1000) / 100; 
	    n[4] = (num %100)/10; 
	    n[5] = (num) % 10; 
	    for(int i = 0; i < 6; i++) {
	        g.setClip(nowNum,sY,7,12); 
	        g.drawImage(numberImage, nowNum-7*n[i], sY, g.TOP|g.LEFT);
	        g.setClip(0,0,176,208); 
	        nowNum += 6;
	    }
	}

	/**
	 * dialogImage is a 3x3 grid of 16x16 tiles, and tile t comes from column t%3, row t/3. The
	 * board methods use 0, 2, 6 and 8 as corners, 1 and 7 as top and bottom edges, 3 and 5 as left
	 * and right edges, and 4 as fill. Other tile values draw nothing.
	 */
	public void drawDialogFrame(int tile, int sX, int sY, Graphics g) {
	    g.setClip(sX,sY, 16,16); 
	    if(tile == 0) { 
	        g.drawImage(dialogImage, sX, sY, g.TOP|g.LEFT);
	    }
	    else if(tile == 1) { 
	        g.drawImage(dialogImage, sX-16, sY, g.TOP|g.LEFT);
	    }
	    else if(tile == 2) { 
	        g.drawImage(dialogImage, sX-16-16, sY, g.TOP|g.LEFT);
	    }
	    else if(tile == 3) { 
	        g.drawImage(dialogImage, sX, sY-16, g.TOP|g.LEFT);
	    }
	    else if(tile == 4) { 
	        g.drawImage(dialogImage, sX-16, sY-16, g.TOP|g.LEFT);
	    }
	    else if(tile == 5) { 
	        g.drawImage(dialogImage, sX-32, sY-16, g.TOP|g.LEFT);
	    }
	    else if(tile == 6) { 
	    	g.drawImage(dialogImage, sX, sY-32, g.TOP|g.LEFT);
	        
	    }
	    else if(tile == 7) { 
	        g.drawImage(dialogImage, sX-16, sY-32, g.TOP|g.LEFT);
	        
	    }
	    else if(tile == 8) { 
	        g.drawImage(dialogImage, sX-16-16, sY-32, g.TOP|g.LEFT);
	        
	    }
	    g.setClip(0,0,176,208); 
	}
	
	/**
	 * Fills the areaWidth by areaHeight rectangle at (sX, sY) and frames it with a 16 px border
	 * drawn outside it.
	 */
	public void drawBoardArea(int sX,int sY,int areaWidth, int areaHeight, Graphics g) {
        // The fill takes one extra tile per axis and may run past the area; the border drawn next
        // covers the spill. With areaWidth 40, fill tiles sit at x 0, 16 and 32 and reach 48, and
        // the right edge at 40 overdraws from 40 to 56.
        for(int i=0;i<=areaHeight/16;i++) { 
            for(int j=0;j<=areaWidth/16;j++) { 
                drawDialogFrame(4,sX+j*16,sY+i*16,g);
            }
        }
        
        for(int i=0;i<=areaWidth/16;i++) { 
            drawDialogFrame(1,sX+i*16,sY-16,g);
            drawDialogFrame(7,sX+i*16,sY+areaHeight,g);
        }
        for(int i=0;i<=areaHeight/16;i++) { 
            drawDialogFrame(3,sX-16,sY+i*16,g);
            drawDialogFrame(5,sX+areaWidth,sY+i*16,g);
        }
    
        // Corners are drawn last, in the four border cells diagonal to the area.
        drawDialogFrame(0,sX-16,sY-16,g);
        drawDialogFrame(2,sX+areaWidth,sY-16,g);
        drawDialogFrame(6,sX-16,sY+areaHeight,g);
        drawDialogFrame(8,sX+areaWidth,sY+areaHeight,g);
	}
	
	/**
	 * Covers the whole screen. The 144x176 interior at (16, 16) is filled by exactly 9 by 11
	 * tiles, with edges at x 0 and 160 and at y 0 and 192, then the corners.
	 */
	public void drawFullBoard(Graphics g) {
	    int areaWidth = 176- 16*2;
	    int areaHeight = 208 - 16*2;

	    for(int i=0;i<areaHeight/16;i++) { 
	        for(int j=0;j<areaWidth/16;j++) { 
	            drawDialogFrame(4,16+j*16,16+i*16,g);
	        }
	    }
	    for(int i=0;i<areaWidth/16;i++) { 
	        drawDialogFrame(1,16+i*16,0,g);
	        drawDialogFrame(7,16+i*16,192,g);
	    }
	    for(int i=0;i<areaHeight/16;i++) { 
	        drawDialogFrame(3,0,16+i*16,g);
	        drawDialogFrame(5,160,16+i*16,g);
	    }

	    drawDialogFrame(0,0,0,g);
	    drawDialogFrame(2,160,0,g);
	    drawDialogFrame(6,0,192,g);
	    drawDialogFrame(8,160,192,g);
	}
	
	/**
	 * Centres str using the static gameFont and fontHeight of KillDemonCanvas. A string 100 px
	 * wide starts at x (176-100)/2 = 38.
	 */
	public void drawCenteredMessage(String str, Graphics g) {    
	    int sX = (176-KillDemonCanvas.gameFont.stringWidth(str))/2;
	    int sY = (208-KillDemonCanvas.fontHeight)/2;
	    // Twelve 16 px tiles span 192 px, more than the 176 px width, so the band runs edge to
	    // edge: a border row above and below one fill row.
	    for(int i=0;i<=11;i++) {
	        drawDialogFrame(1,i*16,sY-16,g);
	        drawDialogFrame(7,i*16,sY+KillDemonCanvas.fontHeight,g);
	    }
	    for(int i=0;i<=11;i++) {
	        drawDialogFrame(4,i*16,sY,g);
	    }
	    // The font is set before drawing, so the text is drawn in the font whose width was used to
	    // centre it.
	    g.setFont(KillDemonCanvas.gameFont);
	    drawOutlinedString(str, 0xffffff, sX, sY, g);
	}

	/**
	 * Draws a panel at the bottom of the screen. The 144x20 area starts at (16, 172), and with its
	 * border it spans y 156 to 208 and x 0 to 176.
	 */
	public void drawMissionBoard(Graphics g) {
	    int sX = 16;
	    int sY = 208-36; 
	    int areaWidth = 176-16*2 ;
	    int areaHeight = 20;

	    // 20/16 is 1, so two fill rows cover y 172 to 204, and the bottom edge row at 192
	    // overdraws the part past the area.
	    for(int i=0;i<=areaHeight/16;i++) { 
	        for(int j=0;j<=areaWidth/16;j++) { 
	            drawDialogFrame(4,sX+j*16,sY+i*16,g);
	        }
	    }

	    for(int i=0;i<=areaWidth/16;i++) { 
	        drawDialogFrame(1,sX+i*16,sY-16,g);
	        drawDialogFrame(7,sX+i*16,sY+areaHeight,g);
	    }
	    for(int i=0;i<=areaHeight/16;i++) { 
	        drawDialogFrame(3,sX-16,sY+i*16,g);
	        drawDialogFrame(5,sX+areaWidth,sY+i*16,g);
	    }

	    drawDialogFrame(0,sX-16,sY-16,g);
	    drawDialogFrame(2,sX+areaWidth,sY-16,g);
	    drawDialogFrame(6,sX-16,sY+areaHeight,g);
	    drawDialogFrame(8,sX+areaWidth,sY+areaHeight,g);
	}
	
	/**
	 * Draws str four times in red, shifted one pixel left, up, down and right, then once in
	 * lastFontColor on top, which gives a one-pixel outline. The Graphics colour is left set to
	 * lastFontColor.
	 */
	public void drawOutlinedString(String str,int lastFontColor, int strX, int strY, Graphics g) {
	    g.setColor(0xff0000);
	    g.drawString(str, strX-1, strY, g.TOP|g.LEFT);
	    g.drawString(str, strX, strY-1, g.TOP|g.LEFT);
	    g.drawString(str, strX, strY+1, g.TOP|g.LEFT);
	    g.drawString(str, strX+1, strY, g.TOP|g.LEFT);
	    g.setColor(lastFontColor);
	    g.drawString(str, strX, strY, g.TOP|g.LEFT);
	}

}
