/*
 * Shows a camera preview through a Mobile Media API capture player. startCapture lazily creates
 * and realizes the player and its VideoControl on a canvas, showPreview sizes, places and starts
 * it, snapshot grabs an image, and hidePreview tears everything down. Player and control are
 * static, so startCapture must run before showPreview or snapshot, and after hidePreview it builds
 * a fresh player.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCapture
{

	private static Player player;
	private static VideoControl videoControl;

	public static final void startCapture( Canvas canvas ) throws IOException, MediaException
	{
		if(player == null)
		{
			player = Manager.createPlayer("capture://video");
			player.realize();
		}
		if(videoControl == null)
		{
			videoControl = (VideoControl)player.getControl("VideoControl");
			videoControl.initDisplayMode(1, canvas);
		}
	}

	public static final void showPreview() throws MediaException
	{
		if(videoControl.getDisplayHeight() > GameData.screenHeight || videoControl.getDisplayWidth() > GameData.screenWidth)
			videoControl.setDisplaySize(GameData.screenWidth, GameData.screenHeight);
		// Centred horizontally. Vertically centred, but the bottom is kept within screenHeight and
		// y stays at least 0. For example, canvas height 320, display height 180 and screenHeight
		// 300 give min(70, 120) = 70.
		videoControl.setDisplayLocation((Application.game.getWidth() - videoControl.getDisplayWidth()) / 2, Math.max(0, Math.min((Application.game.getHeight() - videoControl.getDisplayHeight()) / 2, GameData.screenHeight - videoControl.getDisplayHeight())));
		videoControl.setVisible(true);
		player.prefetch();
		player.start();
	}

	public static final void hidePreview() throws MediaException
	{
		if(videoControl != null)
		{
			videoControl.setVisible(false);
			videoControl = null;
		}
		if(player != null)
		{
			// Each step swallows its own failure, so the later steps still run and player ends
			// null.
			try { player.stop();} catch(Exception _ex) { }
			try { player.deallocate();} catch(Exception _ex) { }
			try { player.close();} catch(Exception _ex) { }
			player = null;
		}
	}

	public static final byte[] snapshot() throws MediaException
	{
		byte snapshot[];
		try
		{
			// Requests a PNG sized to the play view. A SecurityException yields null, and any
			// other failure retries with the default encoding.
			snapshot = videoControl.getSnapshot((new StringBuffer()).append("encoding=png&width=").append(GameData.screenWidth).append("&height=").append(GameData.viewHeight).toString());
		} catch(SecurityException _ex) { snapshot = null; }
		catch(Throwable _ex) { snapshot = videoControl.getSnapshot(null); }
		return snapshot;
	}
}
