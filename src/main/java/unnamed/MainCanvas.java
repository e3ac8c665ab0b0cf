/*
 * A full-screen canvas that owns the game thread: run updates the active layer or the layer stack,
 * repaints, advances frameCount and sleeps so that frames take about 63 ms. It also starts and
 * stops music requested through static flags. paint draws either the single active layer or the
 * flash, the loading bar and the layer stack, then overlays such as the cue box, the tutorial and
 * a countdown timer drawn from a digit strip. Key events set and clear bits in KeyState.state.
 * hideNotify and showNotify pause and resume the loop and decide whether a continue prompt is
 * shown. The layers vector keeps the top layer at index 0.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable 
	{
		/**
		 * pendingMusic holds the last requested track name; currentMusic holds the name that
		 * resumeGame requests again after a pause or stop.
		 */
		public static String appTitle,pendingMusic=null,currentMusic;

		public final static Font smallFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		/**
		 * Also used as the timer's top margin in paint.
		 */
		public final static int fontHeight=smallFont.getHeight();
		private static Thread animationThread;
		
		
		/**
		 * flashCounter counts the white frames already painted, and flashing clears itself once
		 * the counter reaches flashLength.
		 */
		public static boolean flashing=false;//屏幕闪
		public static short flashCounter=0;
		public static short flashLength;
		/**
		 * shakeMaxX and shakeMaxY are the pixel amplitudes; a shakeLength of 0 keeps shaking until
		 * shaking is cleared from outside applyShake.
		 */
		public static short shakeCounter=0,shakeLength;
		/**
		 * Defaults used for all clearing and layout in paint.
		 */
		public static int screenWidth=240, screenHeight=320;
		public static short shakeMaxX = 2;
		public static short shakeMaxY = 2;
		public static boolean shaking=false;

		static private MainCanvas instance;
		/**
		 * Index 0 is the top layer: topLayer reads it, moveLayerToTop inserts there, and paint
		 * draws it last.
		 */
		public static Vector layers;
		/**
		 * Advances once per loop frame, and only while paused is false, so the countdown freezes
		 * while the resume prompt holds paused.
		 */
		public static long frameCount;
		public static long lastTick;
		/**
		 * Separate from BeginMidlet.paused: this flag only stops frameCount, while
		 * BeginMidlet.paused stops the whole update loop.
		 */
		public static boolean paused;

	    public boolean timerRunning ;
	    public long timerStart;    // start time (frameCount)
	    public int timerDuration;  // total time, counted in two-frame steps
	    public int timeLeft;       // remaining time

	    public String nextScreenName;
	    
		// 计时用的数字 Image（首次绘制时加载）
		public Image timeDigits; 

		
		/**
		 * Sets the static instance and a fresh layers vector, so constructing a second canvas
		 * replaces both.
		 */
		public MainCanvas()
		    {
		    	setFullScreenMode(true);
		        layers = new Vector();
		        MainCanvas.instance = this;
				timerRunning=false;
				timerStart=0;
				nextScreenName="";
		    }
		
		

		

		public static MainCanvas getInstance()
		    {
		        return instance;
		    }


		/**
		 * Each call starts a new thread that runs this canvas's loop.
		 */
		public final void startThread()
			{

				animationThread=new Thread(this);
				animationThread.start();

			}

		/**
		   * 渲染游戏画面
		 */
		protected final void paint(Graphics g) 
			{
				// 设置默认字体
				g.setFont(ChipData.defaultFont);
				g.setFont(smallFont);
				//绘制当前游戏状态
				GameLayer  layer = BeginMidlet.getInstance().activeLayer;
				// When an active layer exists it alone is drawn over black and paint returns, so
				// the flash, cue, tutorial and timer overlays are skipped for that frame.
				if (layer!= null) {
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0x000000);
					g.fillRect(0, 0, screenWidth, screenHeight);
					layer.render(g);
		            return;
		        }
		        // The flash counts paints, not loop frames: each paint adds one until flashLength
		        // is reached, and the layers are not drawn while it lasts.
		        if (flashing) 
					{
		                
		                g.setColor(0xFFFFFF);
		                g.fillRect(0, 0, screenWidth,screenHeight);
		                flashCounter++;
		                if (flashCounter >= flashLength) 
							{
			                    flashCounter = 0;
			                    flashLength = 0;
			                    flashing = false;
							}
					} 
				else 
					{
		                // 绘制进度条
		                if (GameLayer.mode == 3) 
							{

			                    g.setColor(0x000000);
			                    g.fillRect(0, 0, screenWidth, screenHeight);
			                    g.setColor(0x2F5515);
			                    g.fillRect(15, 98, screenWidth-30, 10);
		                        g.setColor(0x14220B);
		                        g.fillRect(25, 99, screenWidth - 50, 8);
		                    	// Progress is clamped to 10 steps; with screenWidth 240 the bar is
		                    	// 188 pixels wide, and progress 5 fills 5 * 188 / 10 = 94 of them.
		                    	int fillCount = Math.min(BeginMidlet.progress, 10);
		                    	int barWidth = screenWidth - 52;
		                    	int barHeight = 6;
		                    	int fillWidth = fillCount * barWidth / 10;
		                    	GameLayer.drawBar(g, 26, 100, barWidth, barHeight, fillWidth);
							}
						// Draw all layers in reverse order
		                for (int i = layers.size() - 1; i >= 0; i--) 
		                {
		                    // Index 0 is painted last, so it appears on top.
		                    GameLayer layer2 = (GameLayer) layers.elementAt(i);
		                    if (layer2.visible) 
		                    {
		                        layer2.render(g);
		                    }
		                }
					}
		        if (cueVisible) 
		        {
		        	if(PanelDrawer.cueFrame==null)
		        		PanelDrawer.cueFrame=ScreenFactory.loadImage(PanelDrawer.cueFrame,"/ui/cueFrame.png");
					// The frame is centred horizontally and sized to the fixed label's width plus
					// 20 and the font height plus 10, with the label at 80 percent of the screen
					// height.
					PanelDrawer.drawFrame(g,PanelDrawer.cueFrame,(screenWidth-ChipData.defaultFont.stringWidth("user01 BT")-20)>>1,(screenHeight*8/10)-5,ChipData.defaultFont.stringWidth("user01 BT")+20,ChipData.defaultFont.getHeight()+10,true, PanelDrawer.frameColor);
					g.setColor(0xF7EC09);
		        	g.drawString("user01 BT",screenWidth>>1,screenHeight*8/10,Graphics.HCENTER|Graphics.TOP);
				}
		        if (Tutorial.active) 
				    {
				        Tutorial.draw(g);
				    }
		       
			    if (timerRunning) 
				{
				    // --- compute timeLeft ---
				    int elapsedFrames = (int)(frameCount - timerStart);
				    // Example: timerDuration 90, timerStart 100 and frameCount 160 give 60 elapsed
				    // frames and timeLeft 90 - 30 = 60, so 1 minute and 0 seconds are drawn.
				    timeLeft = timerDuration - elapsedFrames / 2;
				    if (timeLeft < 0) timeLeft = 0;

				    int minutes = timeLeft / 60;
				    int seconds = timeLeft % 60;

				    // The digit strip is loaded on the first timed paint and then kept in the
				    // field.
				    if(timeDigits== null)
					{
					    try 
						{
					        timeDigits = Image.createImage("/ui/timeNum.png");
					    } 
					    catch (IOException e) 
						{
					        e.printStackTrace();
					    }
					}
					g.setColor(0xFF0000); 

				    // --- draw timer ---
				    int charW = timeDigits.getWidth() / 11;
				    int totalW   = charW * 5; // (num0 num1 : num1 num2)
				    int startX   = (screenWidth - totalW-3) >> 1;   // center top
				    int startY   = fontHeight+2;                   // top margin    

				    // minutes
				    int w = TextRenderer.drawDigits(g, timeDigits, minutes, startX, startY, charW);

				    // colon
				    TextRenderer.drawRegion(g, timeDigits, startX + w+2, startY, charW* 10, 0, charW, timeDigits.getHeight());

				    // seconds
				    if (seconds < 10) w += TextRenderer.drawDigits(g, timeDigits, 0, startX + w + 3 + charW, startY, charW);
				    // For seconds below 10, the line above already drew a 0 and widened w by the
				    // width it returned, so this digit lands after it: 5 seconds shows as 05.
				    TextRenderer.drawDigits(g, timeDigits, seconds, startX + w + 3 + charW, startY, charW);
				}

			    // --- check timeout ---
			    if (timerRunning && timeLeft == 0&& BeginMidlet.getInstance().screenCode==1201) 
				{
				    // timeLeft is recomputed only in paint, so the switch happens in the paint
				    // that first reaches 0, and only on screen code 1201; saveNeeded is cleared
				    // before the new screen's main runs.
				    GameHost sc=ScreenFactory.create(nextScreenName+"", BeginMidlet.getInstance());
				    Settings.saveNeeded=false;
				    sc.call("main");
				}
		       
		    }



		  
		    /**
		     * A null name is ignored. The run loop later hands the name to SoundPlayer.play, but
		     * only while musicEnabled is set.
		     */
		    final public static void requestMusic(String musicName)
			{
				if (musicName != null){
					pendingMusic=musicName;
					musicPending = true;
				}
			}
			/**
			 * The pending name becomes current, and the run loop stops the sound on the next
			 * frame while music is enabled.
			 */
			public static void stopMusic()
			{
	    		currentMusic=pendingMusic;
		        stopPending=true;
		    }

			public final void run()
				{

					// While BeginMidlet.paused is set the inner loop does not run and the outer
					// loop keeps cycling, until BeginMidlet.exiting ends both loops.
					while (!BeginMidlet.exiting)
						{
							long t; 
							while (!BeginMidlet.paused)
								{
									 t = System.currentTimeMillis();
									
								    // update
								    if (Tutorial.active && Tutorial.waiting) {
								        Tutorial.update();
								    } else {
								        GameLayer layer = BeginMidlet.getInstance().activeLayer;
								        if (layer != null) {
								           layer.update();
								           layer.tick();
								        } else {
								            BeginMidlet.updateInput(); 
								            
	    								    if(GameLayer.mode==3)
								            {
		    								    BeginMidlet.loadNextStep(levelTime);

								            }
											// Every tickable layer ticks each frame, but only
											// index 0 gets update, and only when it is ready and
											// GameLayer.mode is 1; a layer's exception is printed
											// so the remaining layers still run.
											for (int i=layers.size()-1;i>=0;i--) 
											{
												
												GameLayer l=(GameLayer)layers.elementAt(i);
												if (i==0&&l.ready && GameLayer.mode==1) {
													try {
														l.update();
													}catch (Exception e){e.printStackTrace();}
												}
												if (l.tickable) {
													try {
														l.tick();
													}catch (Exception e){e.printStackTrace();}
												}
											}
								        }
								    }
									// serviceRepaints waits for paint to finish, so the measured
									// frame time includes drawing.
									repaint();
									serviceRepaints();
									if(!paused) {
										frameCount++;
										
									}
									frameTimeMillis = System.currentTimeMillis() - t;
									// Example: a 20 ms frame sleeps 63 - 20 - 2 = 41 ms; frames of
									// 63 ms or more do not sleep.
									if (frameTimeMillis < 63)
										{
											try
												{
													sleepMillis = (63 - frameTimeMillis) - 2;
													if (sleepMillis < 0)
														{
															sleepMillis = 0;
														}
													Thread.sleep(sleepMillis);
												}
											catch (InterruptedException e)
												{
													e.printStackTrace();
												}
										}
		 							if (musicEnabled)
										{
											// With the default delay of 2, the first waiting frame
											// stops the old sound at count 0, the tests at counts
											// 0 and 1 fail, and play starts on the third frame.
											// enableMusic's delay of 0 makes the stop and the play
											// fall on the same frame, but the delay is reset to 2
											// after that play.
											if (musicPending){
												// stop old before waiting
							                    if (playDelayCount == 0) {
							                    	SoundPlayer.stop();
							                    }
												if (playDelayCount++ >= playDelayFrames){
													SoundPlayer.play(pendingMusic,-1);
													musicPending = false;
													playDelayCount = 0;
													playDelayFrames = 2;
												}
										}
										// A stop request is carried out only while music is
										// enabled; otherwise it stays pending.
										if (stopPending){
											SoundPlayer.stop();
											stopPending = false;
										}
									}
								}
						}
					// Runs once after the loop ends; resources are released after the platform
					// request whether it succeeds or throws.
					if (exitRequested){

						try
							{
								BeginMidlet.getInstance().platformRequest(Links.url);
							}
						catch (Exception e)
							{
								BeginMidlet.resources.release();
								e.printStackTrace();
							}
					}
					BeginMidlet.resources.release();
				}


		final public void keyPressed(int code)
			{
				// Bit 0 of KeyState.state is cleared on any press and set on any release; bits 1
				// and up mark which mapped keys are held.
				KeyState.state &= ~1;
				// The scan runs from the last entry down to 1, so entry 0 is never matched; a key
				// matches by raw code or by its game action, and only the first match is marked.
				for (int ii = KeyState.keyCodes.length - 1; ii > 0; ii--)
					{
						if ((KeyState.keyCodes[ii] == this.getGameAction(code)) || (KeyState.keyCodes[ii] == code))
							{

								KeyState.state |= 1 << ii;
								return;
							}
					}
			}

		protected final void keyReleased(int code)
			{

				KeyState.state |= 1;
				// Mirrors keyPressed: only the first matching entry's bit is cleared.
				for (int ii = KeyState.keyCodes.length - 1; ii > 0; ii--)
					{
						if ((KeyState.keyCodes[ii] == code) || (KeyState.keyCodes[ii] == this.getGameAction(code)))
							{
								KeyState.state &= ~(1 << ii);
								break;
							}
					}

			}
			
		static public void removeLayer(GameLayer layer) {
		    layers.removeElement(layer);
		}
		static public void clearLayers() {
		    // Replaces the vector instead of emptying it, so code holding the old vector still
		    // sees its contents.
		    layers = null;
		    layers = new Vector();
		}
		static public GameLayer topLayer() {
		    GameLayer top = null;
		    // Returns null when no layer is present.
		    if (layers.size() > 0) {
		        top = (GameLayer) layers.elementAt(0);
		    }
		    return top;
		}
		static public void moveLayerToTop(GameLayer layer) {
		    // Removing first keeps the layer from appearing twice in the stack.
		    if (layers.contains(layer)) {
		        layers.removeElement(layer);
		    }
		    layers.insertElementAt(layer, 0);
		}
		
		
		final protected void hideNotify()
			{
				pauseGame();
			}
		public static void pauseGame(){
			// Saving pendingMusic as currentMusic lets resumeGame request the same track.
			// resetOnHide is private and never changed in this class, so every hide sets
			// resumeState to 2.
			currentMusic=pendingMusic;
			BeginMidlet.paused=true;
			SoundPlayer.stop();	
			KeyState.reset();
		    if (resetOnHide) {
		        BeginMidlet.resumeState = 2;
		    }
		}
		final protected void showNotify()
			{
				resumeGame();

			}
		public final void resumeGame()
			{
		    // The prompt appears only on a hide-marked resume with no pending link, outside
		    // screens 1101 and 1901, while BeginMidlet.canvas is the displayable shown.
		    if ((BeginMidlet.resumeState == 2) && (Links.pendingLink == null) && BeginMidlet.getInstance().screenCode!=1101 && BeginMidlet.getInstance().screenCode!=1901
		        && (Display.getDisplay(BeginMidlet.getInstance()).getCurrent() == BeginMidlet.canvas)) {
		    	// resumeCount is raised only here, so once it reaches 1, later hide-marked resumes
		    	// skip both the prompt and the music request unless another class resets the
		    	// public counter. Setting paused freezes frameCount and the timer while the
		    	// message waits, and resumeState 1 sends the next resume down the music path.
		    	if(resumeCount<1)
		    	{
			    	resumeCount+=1;
			    	musicPending=false;
				    paused= true;
				    GameLayer.lastMode=GameLayer.mode;
			    BeginMidlet.getInstance().showMessage("按确定键继续游戏", false, 1);
			    repaint();
			    serviceRepaints();
				    BeginMidlet.resumeState = 1;
				}
	        }
			else
			{
				requestMusic(currentMusic);
			}
		  // Cleared on every resume, so the loop runs again even while the prompt is shown.
		  BeginMidlet. paused = false;

		  KeyState.reset();
			

		}


			

		public static void yieldThread()
			{
				Thread.yield();
			}


		public static void applyShake(Graphics g) 
			{
		        if (shaking) 
					{
		                // Example with both amplitudes 2: counter 0 translates by (2, -2) and
		                // counter 1 by (-2, 2), so the picture jitters around its origin. The
		                // translation adds to the current origin, so each applyShake call needs a
		                // matching resetShake.
		                int shakeOffsetY =(shakeCounter % 2 == 0) ? shakeMaxY : -shakeMaxY; // 基础Y偏移
		                int shakeOffsetX = (shakeCounter % 2 == 0) ? shakeMaxX :-shakeMaxX; // 基础X偏移

						// 应用偏移并更新计数器
						g.translate(
							shakeOffsetX,  // X轴微震
							-shakeOffsetY  // Y轴震动
						);
		                shakeCounter++;

		                // 检查震动结束条件
		                if (shakeLength > 0 && shakeCounter >= shakeLength) {
		                    shakeCounter = 0;
		                    shaking = false;
		                }
		            }
		    }
		public static void resetShake(Graphics g) 
			{
		        // 恢复Graphics状态
		        // Resets the whole translation to the origin, not just the shake offset, also on the
		        // frame where applyShake ended the shake.
		        g.translate(-g.getTranslateX(), -g.getTranslateY());
		    }
			/**
			 * Passed to BeginMidlet.loadNextStep on each frame in which GameLayer.mode is 3 and no
			 * active layer exists.
			 */
			public static int levelTime;
			public static boolean exitRequested = false;
			/**
			 * When set, paint draws the fixed label in a frame near the bottom of the screen.
			 */
			public static boolean cueVisible=false;
			
			private static boolean musicPending=false;
			/**
			 * Frames to wait between a music request and its play; playDelayCount is per instance,
			 * while the other music flags are static.
			 */
			private static byte playDelayFrames=2;
			private int playDelayCount=0;
			private static boolean stopPending=false;
			public static boolean musicEnabled=false;
			private static boolean resetOnHide=true;
			
			public static int resumeCount=0;

			/**
			 * Static scratch values for the frame pacing in run.
			 */
			private static long frameTimeMillis;
			private static long sleepMillis;

			/**
			 * Makes the next requested name play on its first frame and drops any request
			 * already waiting.
			 */
			public static void enableMusic()
				{
					musicEnabled=true;
					playDelayFrames=0;// instant play
					musicPending=false;
				}
				
		}
