/*
 * Runs one animated sprite of the shot sequence as a small state machine, and the state number is
 * also the frame index it paints. GameBoard stores bullets in its sprite layers, calls onUpdate
 * each tick and onPaint each frame, and drops a bullet once done is set. Some states end by
 * spawning the next bullet at the cursor through GameBoard.addSprite.
 */
import javax.microedition.lcdui.Graphics;

public final class Bullet extends GameData
{

	Bullet() {}

	Bullet( int s, int x, int y, int anchor )
	{
		reset(s, x, y, anchor);
	}

	public final void reset( int s, int x, int y, int anchor )
	{
		state = s;
		timer = 0;
		posX = x;
		posY = y;
		this.anchor = anchor;
		done = false;
	}

	public final void onUpdate()
	{
		timer++;
		if(state == 0)
		{
			if(posX > screenWidth + getFrameWidth(0))
			{
				Application.fps = 100;
				state = 1;
				posX = screenWidth;
				return;
			}
			if(0 == 2 + (screenWidth + getFrameWidth(0) - posX) / 10)
				playMusicInstance(3);
			posX += 10;
			return;
		}
		if(state == 1)
		{
			state = 2;
			timer = 0;
			// The state-3 bullet spawns halfway between the cursor and a point near the
			// bottom-right corner. For example, cursorX 20, screenWidth 176, frame 2 width 40 and
			// frame 3 width 10 give x = (20 + 176 - 40 + 5) / 2 = 80.
			if(GameBoard.scrollImage != null)
				GameBoard.addSprite(new Bullet(3, (GameBoard.cursorX + screenWidth - getFrameWidth(2) + getFrameWidth(3) / 2) / 2, (GameBoard.cursorY + viewHeight - getFrameHeight(2) + getFrameHeight(3) / 2) / 2, Graphics.HCENTER | Graphics.VCENTER), 1);
			else
				GameBoard.addSprite(new Bullet(3, (GameBoard.cursorX + screenWidth - getFrameWidth(2) + getFrameWidth(3) / 2) / 2, (GameBoard.cursorY + viewHeight - getFrameHeight(2) + getFrameHeight(3) / 2) / 2, Graphics.HCENTER | Graphics.VCENTER), 0);
			return;
		}
		if(state == 2)
		{
			done = true;
			return;
		}
		if(state == 3)
		{
			// With a buffered scene, the impact waits until timer reaches 2. It then hands over to
			// a layer-0 state-4 bullet, which addSprite paints once into the buffer.
			if(GameBoard.scrollImage != null && timer < 2)
				return;
			playMusicInstance(3);
			vibrate();
			Application.fps = 10;
			if(GameBoard.scrollImage != null)
			{
				done = true;
				GameBoard.addSprite(new Bullet(4, GameBoard.cursorX, GameBoard.cursorY + 5, Graphics.HCENTER | Graphics.VCENTER), 0);
			} else
			{
				state = 4;
				posX = GameBoard.cursorX;
				posY = GameBoard.cursorY + 5;
			}
			return;
		}
		// timer is incremented before this test, so timer > 0 holds on the first update.
		if(state == 6 && (timer > 0 || saveData[0] != 0))
		{
			GameBoard.addSprite(new Bullet(7, GameBoard.cursorX, GameBoard.cursorY, Graphics.HCENTER | Graphics.VCENTER), 0);
			vibrate();
			state = 6;
			done = true;
		}
	}

	public final void onPaint( Graphics g )
	{
		if(state == 6 && timer < 0 && saveData[0] == 0)
			return;
		drawFrame(g, state, posX, posY + GameBoard.scrollY, anchor);
	}

	public int posX;
	public int posY;
	public int state;
	public int anchor;
	public int timer;
	public boolean done;
}
