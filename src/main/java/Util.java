/*
 * Length-prefixed array I/O on data streams, for the save records.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Util {

	/**
	 * The length goes out as a short ahead of the elements, which is the layout readShortArray and
	 * readIntArray expect, so lengths must stay within 0..32767.
	 */
	public static final void writeShortArray( short[] p_short, DataOutputStream p_dos ) throws Exception {
		int i_len = p_short.length;
		p_dos.writeShort( i_len );
		for( int i = 0; i < i_len; i++ ) {
			p_dos.writeShort( p_short[i] );
		}
	}

	public static final void writeIntArray( int[] p_int, DataOutputStream p_dos ) throws Exception {
		int i_len = p_int.length;
		p_dos.writeShort( i_len );
		for( int i = 0; i < i_len; i++ ) {
			p_dos.writeInt( p_int[i] );
		}
	}

	public static final short[] readShortArray( DataInputStream p_dis ) throws Exception {
		short   i_len   = p_dis.readShort();
		short[] p_short = new short[i_len];
		for( int i = 0; i < i_len; i++ ) {
			p_short[i] = p_dis.readShort();
		}
		return p_short;
	}

	public static final int[] readIntArray( DataInputStream p_dis ) throws Exception {
		short i_len   = p_dis.readShort();
		int[] p_int = new int[i_len];
		for( int i = 0; i < i_len; i++ ) {
			p_int[i] = p_dis.readInt();
		}
		return p_int;
	}
}
