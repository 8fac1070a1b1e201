/*
 * Runs a timing game on the play view. A cursor steps one cell per update, first horizontally and
 * then vertically, FIRE stops each axis, and the final stop launches Bullet animations. When the
 * watched bullet slot empties, the shot is scored by grid distance to a random target, a message
 * pops up, and a new target is drawn. When shots run out, a phase countdown plays a closing
 * animation and picks the next screen. State is static and shared with Bullet, and painting can go
 * through a buffered image that keeps the scene, permanent marks and score panels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameBoard extends GameData
{

	public final void onEnter()
	{
		menuPage = -1;
		GameMenuCanvas.menuPage = 0;
		GameMenuCanvas.menuSel = 0;
		// For example, 176 + 208 = 384 gives cells of 384 / 40 = 9 pixels.
		cellSize = (screenWidth + viewHeight) / 40;
		resetGame();
	}

	public final void resetGame()
	{
		// phase -1 means the round is in play; a value of 0 or more is the closing countdown.
		phase = -1;
		sprites = new Bullet[2][];
		for(int i = 0; i < sprites.length; i++)
			sprites[i] = new Bullet[10];

		messageText = null;
		centerX = screenWidth / 2;
		centerY = viewHeight / 2;
		// Starting at centre modulo cellSize means the cursor passes exactly through the centre.
		// For example, centre 88 and cell 9 start at 7, and 7 + 9 * 9 = 88.
		cursorX = centerX % cellSize;
		cursorY = centerY % cellSize;
		score = 0;
		messageTimer = 30;
		// direction 2 keeps the cursor still until messageTimer runs down; the countdown in
		// onUpdate then sets it to 0.
		direction = 2;
		maxShots = 15;
		shotsLeft = maxShots;
		hudDirty = true;
		scoreDirty = true;
		// sceneBuffered must be false while the buffer is filled, so the paint draws the full
		// scene and panel borders rather than copying the buffer into itself.
		sceneBuffered = false;
		if(scrollImage != null && !sceneBuffered)
		{
			canvas.paintScreen(scrollGraphics);
			sceneBuffered = true;
		}
		if(currentScreen == 3)
		{
			// This state-5 bullet has no onUpdate branch, so it stays in layer-1 slot 0 for the
			// round.
			addSprite(new Bullet(5, screenWidth / 2, viewHeight, Graphics.BOTTOM | Graphics.HCENTER), 1);
		}
		setSoftKeys(cmdOk, cmdMenu);
	}

	/**
	 * Each row's brightness shift d grows with the square of its distance from the middle row:
	 * lighter above, darker below, clamped to 16..240. For h = 10: row 0 gets d = 141, row 5 gets
	 * 0, and row 9 gets -90.
	 */
	public static final void drawGradientBar( Graphics g, int x, int y, int w, int h, int c )
	{
		int red = c >> 16;
		int green = c >> 8 & 0xff;
		int blue = c & 0xff;
		for(int i = 0; i < h; i++)
		{
			int v = h - 2 * i;
			int t = v * v;
			if(i > h / 2)
				t = -t;
			int d = t * 512 / (h + 1) / (h + 1) / 3;
			g.setColor(Math.max(16, Math.min(240, red + d)), Math.max(16, Math.min(240, green + d)), Math.max(16, Math.min(240, blue + d)));
			g.fillRect(x, y + i, w, 1);
		}

		// Draws a one-pixel dark border just outside the bar.
		g.setColor(986895);
		g.fillRect(x, y - 1, w, 1);
		g.fillRect(x, y + h, w, 1);
		g.fillRect(x - 1, y, 1, h);
		g.fillRect(x + w, y, 1, h);
	}

	public final void drawCursorMarkers( Graphics g )
	{
		// Markers appear only while the round runs and no message is counting down.
		if(phase >= 0 || messageTimer > 0)
			return;
		g.setColor(0);
		// Column heights 0,1,2,3,4,5,4,3,2,1 form a small black triangle pointing down at cursorX.
		for(int i = 0; i < 10; i++)
			g.fillRect(cursorX - 5 + i, 1, 1, 5 - Math.abs(i - 5));

		g.setColor(0xffffff);
		g.fillRect(cursorX - 5, 0, 11, 1);
		g.drawLine(cursorX, 6, (cursorX - 5) - 1, 0);
		g.drawLine(cursorX, 6, cursorX + 5 + 1, 0);
		// The left-edge marker for cursorY is drawn once the horizontal sweep is over.
		if(direction != 0)
		{
			g.setColor(0);
			for(int i = 0; i < 10; i++)
				g.fillRect(1, cursorY - 5 + i, 5 - Math.abs(i - 5), 1);

			g.setColor(0xffffff);
			g.fillRect(0, cursorY - 5, 1, 11);
			g.drawLine(6, cursorY, 0, (cursorY - 5) - 1);
			g.drawLine(6, cursorY, 0, cursorY + 5 + 1);
		}
	}

	public static final void drawCenterMarker( Graphics g )
	{
		// Hidden while messageTimer is above 10, it blinks on even values from 10 down, then stays
		// visible at 0.
		if(phase >= 0 || messageTimer > 10 || messageTimer % 2 == 1)
		{
			return;
		} else
		{
			g.setColor(0xffffff);
			g.fillRect(centerX - 4, centerY - 3, 9, 7);
			g.fillRect(centerX - 3, centerY - 4, 7, 9);
			g.setColor(currentScreen == 3 ? 0xff0000 : 0xffff00);
			g.fillRect(centerX - 11, centerY - 1, 23, 3);
			g.fillRect(centerX - 1, centerY - 11, 3, 23);
			g.setColor(0xff0000);
			g.fillRect(centerX - 11 + 1, centerY, 21, 1);
			g.fillRect(centerX, centerY - 11 + 1, 1, 21);
			return;
		}
	}

	public final void drawMenu( Graphics g )
	{
		if(menuPage < 0)
			return;
		int maxWidth = 0;
		// Width comes from the widest label on every page, so the box keeps its width when pages
		// change. Labels below 0 are skipped.
		for(int page = 0; page < menuItems.length; page++)
		{
			for(int i = 0; i < menuItems[page].length; i++)
			{
				int str;
				if((str = menuItems[page][i][0]) >= 0)
					maxWidth = Math.max(maxWidth, defaultFont.stringWidth(getString(str)));
			}

		}

		maxWidth += 10;
		int height = (fontHeight + 3) * menuItems[menuPage].length + 9;
		int x = (screenWidth - maxWidth) / 2;
		int y = Math.max(0, (viewHeight - height) / 2);
		g.setColor(0x551d01);
		g.fillRect(x, y, maxWidth, height);
		g.setColor(0x692a11);
		g.drawRect(x + 1, y + 1, maxWidth - 3, height - 3);
		y += 4;
		for(int i = 0; i < menuItems[menuPage].length; i++)
		{
			// For link -52: page 2's first entry names saveData index 0, and saveData[0] picks
			// which page-2 label is shown.
			String str = getString(menuItems[menuPage][i][0]);
			// links below -50 point to an option page; show its currently selected choice
			if(menuItems[menuPage][i][1] < -50)
				str = getString(menuItems[-50 - menuItems[menuPage][i][1]][saveData[menuItems[-50 - menuItems[menuPage][i][1]][0][1]]][0]);
			if(i == menuIndex)
				drawGradientBar(g, x + 4, y, maxWidth - 8, fontHeight + 4, 0x692a11);
			g.setColor(0xffffff);
			g.drawString(str, screenWidth / 2, y + 2, Graphics.HCENTER | Graphics.TOP);
			y += fontHeight + 3;
		}

	}

	public static final void drawPanel( Graphics g, int x, int y, int width, int height )
	{
		// Bevelled edges are drawn only when unbuffered, since the buffer already holds them; the
		// black interior is always cleared.
		if(!sceneBuffered)
		{
			g.setColor(0x838dbc);
			g.drawRect(x + 1, y + 1, width - 3, height - 3);
			g.setColor(0xa7b0dc);
			g.fillRect(x, y, width - 1, 1);
			g.fillRect(x, y, 1, height - 1);
			g.setColor(0x6e7598);
			g.fillRect((x + width) - 1, y, 1, height - 1);
			g.fillRect(x, (y + height) - 1, width, 1);
		}
		g.setColor(0);
		g.fillRect(x + 2, y + 2, width - 4, height - 4);
	}

	public final void drawShotsLeft( Graphics g )
	{
		int frameIndex = currentScreen == 3 ? 8 : 3;
		drawPanel(g, screenWidth / 2, viewHeight, screenWidth - screenWidth / 2, screenHeight - viewHeight);
		// Icons step left from the right edge. With screenWidth 176, icon width 10 and 15 shots,
		// the step is (88 - 8 - 10) / 14 = 5 pixels.
		for(int i = 0; i < shotsLeft; i++)
			drawFrame(g, frameIndex, (screenWidth - 4) - (screenWidth / 2 - 8 - getFrameWidth(frameIndex)) / (maxShots - 1) * i, viewHeight + (screenHeight - viewHeight) / 2, Graphics.VCENTER | Graphics.RIGHT);

	}

	public final void drawScore( Graphics g )
	{
		drawPanel(g, 0, viewHeight, screenWidth / 2, screenHeight - viewHeight);
		g.setColor(0xffff00);
		g.drawString((new StringBuffer()).append("").append(score).toString(), screenWidth / 4, viewHeight + (screenHeight - viewHeight - fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
	}

	public final void onPaint( Graphics g )
	{
		// This is the closing curtain on screen 3. offset = max(0, 30 - phase, phase - 40), so as
		// phase drops from 70 the curtain descends until 40, covers the view from 40 to 30, then
		// rises back by 0. It is skipped while the buffer itself is being filled, so it never gets
		// baked in.
		if(phase >= 0 && currentScreen == 3 && messageTimer < 10 && (sceneBuffered || g != scrollGraphics))
		{
			int offset;
			if((offset = Math.max(0, Math.max(30 - phase, (phase - 30) - 10))) < 0)
				offset = -offset;
			for(int x = 0; x < screenWidth; x += getFrameWidth(15))
			{
				for(int y = 0; y < viewHeight * (30 - offset) / 30; y += getFrameHeight(15))
					drawFrame(g, 15, x, y, Graphics.TOP | Graphics.LEFT);

			}

			// scrollY shifts the scene and every sprite down by the curtain height. The clip then
			// limits the rest of the painting to the area below the curtain.
			scrollY = viewHeight * (30 - offset) / 30;
			g.setClip(0, scrollY - 10, screenWidth, 10);
			for(int x = 0; x < screenWidth; x += getFrameWidth(9))
				drawFrame(g, 9, x, scrollY - 10, Graphics.TOP | Graphics.LEFT);

			g.setClip(0, scrollY, screenWidth, viewHeight - scrollY);
		} else
		{
			scrollY = 0;
		}
		// Screen 2's closing wipe also takes the direct path.
		if(sceneBuffered && (phase < 0 || currentScreen != 2 || messageTimer >= 10))
		{
			g.drawImage(scrollImage, 0, scrollY, Graphics.TOP | Graphics.LEFT);
		} else
		{
			// The rectangle frames the zoomed image area with a 2-pixel margin, clamped to the
			// view. Background tiles are drawn only where a tile is not wholly inside it.
			int x = Math.max(0, -offsetX - 2);
			int y = Math.max(0, Math.min(viewHeight, -offsetY) - 2) + scrollY;
			int w = Math.min(screenWidth, (-offsetX - GameData.viewX) + loadedImage.getWidth() * zoomPercent / 100 + 2) - x;
			int h = Math.min(viewHeight, Math.max(0, (-offsetY - GameData.viewY) + loadedImage.getHeight() * zoomPercent / 100) + 2) - y + scrollY;
			for(int i = 0; i < screenWidth; i += getFrameWidth(11))
			{
				for(int j = scrollY; j < g.getClipHeight(); j += getFrameHeight(11))
					if(x > i || y > j || x + w < i + getFrameWidth(11) || y + h < j + getFrameHeight(11))
						drawFrame(g, 11, i, j, Graphics.TOP | Graphics.LEFT);

			}

			g.setClip(0, scrollY, Math.max(0, Math.min(screenWidth, (-offsetX - GameData.viewX) + loadedImage.getWidth() * zoomPercent / 100)), Math.max(0, Math.min(viewHeight, (-offsetY - GameData.viewY) + loadedImage.getHeight() * zoomPercent / 100)));
			g.drawImage(bufferImage, -offsetX, (-offsetY + scrollY), Graphics.TOP | Graphics.LEFT);
			g.setClip(0, scrollY, screenWidth, viewHeight - scrollY);
			g.setColor(0xffffff);
			g.fillRect(x, y, 2, h);
			g.fillRect((x + w) - 2, y, 2, h);
			g.fillRect(x + 2, y, w - 4, 2);
			g.fillRect(x + 2, (y + h) - 2, w - 4, 2);
		}
		if(phase >= 0 && currentScreen == 2 && messageTimer < 10)
		{
			// The wipe edge descends as phase falls. Its y is -h9 at phase 30 (clamped to 0) and
			// reaches viewHeight at phase 0. The clip leaves only the area below it for the buffer
			// and sprites.
			g.clipRect(0, Math.max(0, -getFrameHeight(9) + (viewHeight + getFrameHeight(9)) * (30 - phase) / 30), screenWidth, screenHeight);
			if(sceneBuffered && scrollImage != null)
				g.drawImage(scrollImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if(sprites != null)
		{
			// Layers are compact, so each loop stops at its first null. Layer 0 is drawn under the
			// centre marker, higher layers over it.
			for(int i = 0; i < sprites[0].length && sprites[0][i] != null; i++)
				sprites[0][i].onPaint(g);

			drawCenterMarker(g);
			for(int i = 1; i < sprites.length; i++)
			{
				for(int j = 0; j < sprites[i].length && sprites[i][j] != null; j++)
					sprites[i][j].onPaint(g);

			}

		}
		if(phase >= 0 && currentScreen == 2 && messageTimer < 10)
		{
			for(int x = 0; x < screenWidth; x += getFrameWidth(9))
				drawFrame(g, 9 + phase % 2, x, -getFrameHeight(9) + (viewHeight + getFrameHeight(9)) * (30 - phase) / 30, Graphics.TOP | Graphics.LEFT);

		}
		// A "100" message is hidden at tick 21. At tick 20, onUpdate has already replaced it with
		// empty text, which draws a red plus beside a shot icon instead.
		if(messageText != null && sprites != null && messageTimer > 10 && (messageTimer != 20 && messageTimer != 21 || messageText.compareTo("100") != 0))
		{
			int w;
			int h;
			int frameIndex = currentScreen == 3 ? 8 : 3;
			if(messageText.length() != 0)
			{
				g.setFont(titleFont);
				w = titleFont.stringWidth(messageText);
			} else
			{
				w = 10 + getFrameWidth(frameIndex);
			}
			int x;
			// The popup is centred on messageX and clamped to the screen. It sits above the point
			// unless that would cross the top. Then it goes to the top if the point is in the
			// lower half, otherwise below the point.
			if((x = messageX - w / 2) < 0)
				x = 0;
			x = Math.min(x, screenWidth - w);
			if(messageText.length() != 0)
				h = titleFont.getHeight();
			else
				h = Math.max(9, getFrameHeight(frameIndex));
			int y;
			if((y = (messageY - 5) - getFrameHeight(12) / 2 - h / 2) < 0)
			{
				if(messageY > viewHeight - messageY)
					y = 0;
				else
					y = Math.min(messageY + 5 + getFrameHeight(12) / 2 - h / 2, viewHeight - h);
			}
			drawFrame(g, 12, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
			if(messageText.length() != 0)
			{
				drawOutlinedText(g, messageText, x, y, 20, 0xff0000, 0xffff00);
				g.setFont(defaultFont);
			} else
			{
				g.setColor(0xff0000);
				g.fillRect(x, y + (Math.max(9, getFrameHeight(frameIndex)) - 3) / 2, 9, 3);
				g.fillRect(x + 3, y + (Math.max(9, getFrameHeight(frameIndex)) - 9) / 2, 3, 9);
				drawFrame(g, frameIndex, x + 9 + 1, y + Math.max(9, getFrameHeight(frameIndex)) / 2, Graphics.LEFT | Graphics.VCENTER);
			}
		}
		// Reset so the HUD and menu below are not shifted by the curtain.
		scrollY = 0;
		if(sceneBuffered)
		{
			g.setClip(0, viewHeight, screenWidth, screenHeight - viewHeight);
			// HUD panels are repainted into the buffer only when marked dirty, then the clip
			// limits the copy to the HUD strip.
			if(hudDirty)
			{
				scrollGraphics.setClip(0, 0, screenWidth, screenHeight);
				drawShotsLeft(scrollGraphics);
				hudDirty = false;
			}
			if(scoreDirty)
			{
				scrollGraphics.setClip(0, 0, screenWidth, screenHeight);
				drawScore(scrollGraphics);
				scoreDirty = false;
			}
			g.drawImage(scrollImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// When painting into the buffer itself, the panels are drawn directly.
		if(scrollGraphics == g)
			drawShotsLeft(g);
		if(scrollGraphics == g)
			drawScore(g);
		drawCursorMarkers(g);
		drawMenu(g);
	}

	public final void handleInput()
	{
		// Input is ignored once a screen change is pending.
		if(nextScreen >= 0)
			return;
		if(menuPage >= 0)
		{
			switch(actionKey)
			{
			// actionKey -1 backs out: from a sub-page to page 0's last item, from page 0 to a
			// closed menu.
			case -1: 
				if(menuPage > 0)
				{
					menuPage = 0;
					menuIndex = menuItems[0].length - 1;
					break;
				}
				menuPage = -1;
				setSoftKeys(cmdOk, cmdMenu);
				break;

			case Canvas.UP:
				// Wraps around. With 4 items, UP from 0 gives (0 + 4 - 1) % 4 = 3.
				menuIndex = (menuIndex + menuItems[menuPage].length - 1) % menuItems[menuPage].length;
				break;

			case Canvas.DOWN:
				menuIndex = (menuIndex + menuItems[menuPage].length + 1) % menuItems[menuPage].length;
				break;

			case Canvas.FIRE:
				// Link values are read here as follows: 100 backs out, 0 or more is a screen
				// number, below -50 cycles an option, and -50..-1 opens page -link.
				if(menuItems[menuPage][menuIndex][1] != 100)
				{
					Application.fps = 10;
					if(menuItems[menuPage][menuIndex][1] >= 0)
						nextScreen = menuItems[menuPage][menuIndex][1];
					else
					if(menuItems[menuPage][menuIndex][1] < -50)
					{
						// cycle the setting stored in the option page's first entry
						int i = -50 - menuItems[menuPage][menuIndex][1];
						// For example, -52 selects page 2. Its first entry holds saveData index 0,
						// which steps through 0..1 because the page has two entries, and is then
						// saved.
						saveData[menuItems[i][0][1]] = (byte)((saveData[menuItems[i][0][1]] + 1) % menuItems[i].length);
						if(menuItems[i][0][1] == 0)
							stopCurrentMusic();
						saveData();
					} else
					{
						menuPage = -menuItems[menuPage][menuIndex][1];
						menuIndex = 0;
					}
					break;
				}
				if(menuPage > 0)
				{
					menuPage = 0;
					menuIndex = menuItems[0].length - 1;
				} else
				{
					menuPage = -1;
					setSoftKeys(cmdOk, cmdMenu);
				}
				break;
			}
			return;
		}
		switch(actionKey)
		{
		case -1: 
			stopCurrentMusic();
			menuPage = 0;
			menuIndex = 0;
			pressedKey = 0;
			setSoftKeys(cmdSelect, cmdBack);
			break;

		case Canvas.FIRE:
			// FIRE first locks the horizontal position (0 to 1), then the vertical one (1 to 2),
			// which launches the shot. It does nothing while direction is 2.
			if(direction == 0 || direction == 1)
			{
				if(direction == 0)
					direction = 1;
				else
				if(direction == 1)
				{
					direction = 2;
					if(currentScreen == 3)
					{
						playMusicInstance(2);
						addSprite(new Bullet(6, screenWidth / 2, viewHeight, Graphics.BOTTOM | Graphics.HCENTER), 1);
					} else
					{
						if(0 > 2 + getFrameWidth(0) / 10)
							playMusicInstance(3);
						addSprite(new Bullet(0, screenWidth, viewHeight, Graphics.BOTTOM | Graphics.RIGHT), 1);
					}
				}
				pressedKey = 0;
			}
			break;
		}
	}

	public final int computeScore()
	{
		// The cursor stays on the centre's cell grid, so each axis distance is a whole number of
		// cells. Two cells right and one down give 100 >> 3 = 12, and a dead hit gives 100.
		return Math.max(0, 100 >> (Math.abs(cursorX - centerX) + Math.abs(cursorY - centerY)) / cellSize);
	}

	public final void onUpdate()
	{
		if(menuPage < 0)
		{
			// The sound plays once, the first time the message countdown reaches 9 during the
			// closing phase.
			if(phase >= 0 && messageTimer == 9)
			{
				if(currentScreen == 3)
					playMusicInstance(1);
				else
					playMusicInstance(4);
			}
			if(phase >= 0 && messageTimer < 10)
			{
				if(phase == 31 && currentScreen == 3)
					playMusicInstance(1);
				// At phase 31 the buffer is refilled without sprites. Nulling sprites stops sprite
				// updates, painting and scoring for the rest of the countdown.
				if(phase == 31)
				{
					if(scrollImage != null)
					{
						sceneBuffered = false;
						canvas.paintScreen(scrollGraphics);
						sceneBuffered = true;
					}
					sprites = null;
				}
				if(phase > 0)
					phase--;
				else
				{
					GameMenuCanvas.menuPage = 0;
					GameMenuCanvas.menuSel = 0;
					GameMenuCanvas.menuScroll = 0;
					// The next screen depends on whether findScoreSlot returns a negative value.
					if(GameMenuCanvas.findScoreSlot() < 0)
						nextScreen = 4;
					else
						nextScreen = 26;
				}
			}
			if(sprites != null)
			{
				for(int i = 0; i < sprites.length; i++)
				{
					for(int j = 0; j < sprites[i].length && sprites[i][j] != null; j++)
						sprites[i][j].onUpdate();

					// drop finished sprites and close the gaps
					int n = 0;
					for(int j = 0; j < sprites.length && sprites[i][j] != null; j++)
						if(sprites[i][j].done)
						{
							n++;
							sprites[i][j] = null;
						} else
						if(n > 0)
						{
							sprites[i][j - n] = sprites[i][j];
							sprites[i][j] = null;
						}

				}

			}
			// Scoring needs a stopped cursor, a cleared watched slot, a running round and a
			// finished message. Screen 3 watches layer-1 slot 1, because slot 0 holds the
			// permanent state-5 bullet. Resetting messageTimer to 30 blocks rescoring until the
			// countdown restarts the sweep.
			if(!(direction != 2 || sprites == null || sprites[1][currentScreen == 3 ? 1 : 0] != null || phase >= 0 || messageTimer > 0))
			{
				int points = computeScore();
				score += points;
				if(points > 0)
					scoreDirty = true;
				messageText = Integer.toString(points);
				messageTimer = 30;
				// A 100-point hit does not use up a shot.
				if(points != 100)
				{
					shotsLeft--;
					hudDirty = true;
				}
				messageX = cursorX;
				messageY = cursorY;
				if(shotsLeft > 0)
				{
					// pick a new target centre inside a circle around the middle of the view
					int s;
					// Offsets in [-s, s) are redrawn until they fall strictly inside a circle of
					// radius s, one third of the shorter view side, around the view centre.
					centerX = -(s = Math.min(screenWidth, viewHeight) / 3) + randomInt(2 * s);
					for(centerY = -s + randomInt(2 * s); centerX * centerX + centerY * centerY >= s * s; centerY = -s + randomInt(2 * s))
						centerX = -s + randomInt(2 * s);

					centerX += screenWidth / 2;
					centerY += viewHeight / 2;
					cursorX = centerX % cellSize;
					cursorY = centerY % cellSize;
				} else
				{
					// Screen 3 counts from 70 to fit its curtain's descend, hold and rise; others
					// count from 30.
					phase = currentScreen != 3 ? 30 : 70;
				}
			}
		}
		handleInput();
		if(direction != 2 && menuPage < 0)
		{
			boolean end = false;
			if(direction == 0)
			{
				// Reaching the edge without FIRE uses up the shot with no score, and a new target
				// is drawn.
				if((cursorX += cellSize) >= screenWidth)
					end = true;
			} else
			if((cursorY += cellSize) >= viewHeight)
				end = true;
			if(end)
			{
				hudDirty = true;
				shotsLeft--;
				direction = 2;
				if(shotsLeft > 0)
				{
					int s;
					centerX = -(s = Math.min(screenWidth, viewHeight) / 3) + randomInt(2 * s);
					for(centerY = -s + randomInt(2 * s); centerX * centerX + centerY * centerY >= s * s; centerY = -s + randomInt(2 * s))
						centerX = -s + randomInt(2 * s);

					centerX += screenWidth / 2;
					centerY += viewHeight / 2;
					cursorX = centerX % cellSize;
					cursorY = centerY % cellSize;
				} else
				{
					phase = currentScreen != 3 ? 30 : 70;
				}
				messageTimer = 30;
			}
		}
		if(menuPage < 0 && messageTimer > 0)
		{
			messageTimer--;
			// At tick 20 a "100" turns into empty text, which paints as the plus-and-icon form.
			if(messageTimer == 20 && messageText != null && messageText.compareTo("100") == 0)
				messageText = "";
			if(messageTimer < 10)
				messageText = null;
			// The sweep restarts horizontally only while the round is still in play.
			if(phase < 0 && menuPage < 0 && messageTimer <= 0)
				direction = 0;
		}
	}

	public static final void addSprite( Bullet sprite, int n )
	{
		// layer 0 is painted straight into the buffered image when one exists
		if(scrollImage != null && sceneBuffered && n == 0)
		{
			scrollGraphics.setClip(0, 0, screenWidth, viewHeight);
			sprite.onPaint(scrollGraphics);
		} else
		{
			// A full layer grows by 10. For example, a full 10-slot array becomes 20 slots and the
			// sprite lands at index 10.
			if(sprites[n][sprites[n].length - 1] != null)
			{
				Bullet pool[] = sprites[n];
				sprites[n] = new Bullet[pool.length + 10];
				System.arraycopy(pool, 0, sprites[n], 0, pool.length);
			}
			int i;
			for(i = 0; sprites[n][i] != null; i++);
			sprites[n][i] = sprite;
		}
	}

	public static int centerX;
	public static int centerY;

	public static int cursorX;
	public static int cursorY;

	public static int score;
	public static int shotsLeft;
	public static int maxShots;
	/**
	 * 0 is the horizontal sweep, 1 the vertical sweep, and 2 means stopped.
	 */
	public static int direction;
	public static int cellSize;
	public static int messageTimer;
	public static int phase;
	public static String messageText;
	public static int messageX;
	public static int messageY;
	/**
	 * Each entry is {label string id, link}. On option pages, the first entry's link is the
	 * saveData index that page controls.
	 */
	public static final int menuItems[][][] = {
		{
			{
				25, 100
			}, {
				-1, -52
			}, {
				-1, -53
			}, {
				1, -1
			}
		}, {
			{
				1, 4
			}, {
				6, 100
			}
		}, {
			{
				20, 0
			}, {
				21, 0
			}
		}, {
			{
				22, 1
			}, {
				23, 1
			}
		}
	};
	public static int menuPage;
	public static int menuIndex;
	public static Bullet sprites[][];
	public static boolean sceneBuffered = false;
	public static boolean hudDirty;
	public static boolean scoreDirty;
	/**
	 * Vertical offset for the curtain, added by Bullet.onPaint to every sprite.
	 */
	public static int scrollY;


}
