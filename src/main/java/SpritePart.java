import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image of a SpriteSet with its sub-image rectangles; SpriteSet.drawParts draws sub-image
 * number img through Game.drawTransformedImage with one of its eight transform codes.
 *
 * Stream format read by read (DataInputStream, big-endian), one block per part:
 *   int    pngLength
 *   byte[] png          pngLength bytes, a PNG file
 *   short  count        number of sub-images
 *   short  x, y, w, h   count times: the sub-image rectangle within the PNG, in pixels
 *   short  pose         initial pose, high byte and low byte as setPose takes them
 */
public final class SpritePart {

	private Image image;
	// x, y, w, h per sub-image
	private short[] rects;
	private short pose;

	public static SpritePart read( DataInputStream p_dis ) throws Exception {
		SpritePart p_part = new SpritePart();
		byte[] i_png = new byte[p_dis.readInt()];
		p_dis.readFully( i_png );
		p_part.image = Image.createImage( i_png, 0, i_png.length );
		p_part.rects = new short[p_dis.readShort() << 2];
		for( int i = 0; i < p_part.rects.length; i++ ) {
			p_part.rects[i] = p_dis.readShort();
		}
		p_part.pose = p_dis.readShort();
		return p_part;
	}

	/**
	 * SpriteSet sets this while Game.paused when it reads a part; no way of drawing depends on
	 * it, so it is ignored.
	 */
	public void setFlag( boolean p_flag ) {
	}

	/**
	 * The pose is only kept for getPose (SpriteSet.copyPose); drawing does not depend on it.
	 */
	public void setPose( int p_hi, int p_lo ) {
		pose = (short) ( ( p_hi << 8 ) | p_lo );
	}

	public short getPose() {
		return pose;
	}

	public int getWidth( int p_img ) {
		return rects[( p_img << 2 ) + 2];
	}

	public int getHeight( int p_img ) {
		return rects[( p_img << 2 ) + 3];
	}

	public void draw( Graphics p_g, int p_img, int p_x, int p_y, int p_anchor, int p_transform ) {
		int i_r = p_img << 2;
		Game.drawTransformedImage( p_g, image, rects[i_r], rects[i_r + 1], rects[i_r + 2], rects[i_r + 3],
				p_x, p_y, p_anchor, p_transform );
	}

	public void release() {
		image = null;
		rects = null;
	}

}
