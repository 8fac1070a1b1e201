import javax.microedition.lcdui.Canvas;

public abstract class BaseCanvas extends Canvas {
}
