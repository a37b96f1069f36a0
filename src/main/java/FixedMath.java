// 16.16 fixed-point arithmetic helpers.
public final class FixedMath {

	public static int divide( int a, int b ) {
		if ( b == 0 ) return 0;
		// Shifting left by 32 and back by 16 keeps 16 fraction bits: divide(3.0, 2.0) gives
		// 0x18000, which is 1.5.
		long q = ((long)a << 32) / b;
		return( (int)(q >> 16) );
	}

	private static long divideLong(long a, long b) {
		if (b == 0) {
			return 0;
		}
		long q = (a << 32) / b;
		return(q >> 16);
	}

	public static int multiply(int a, int b) {
		// The 64-bit product has 32 fraction bits; dropping 16 returns to 16.16.
		long t = ((long)(a) * b);
		return((int)(t >> 16));
	}

	// Newton iteration, 16 rounds.
	public static int sqrt(int i) {
		long j = (i + (1 << 16)) >> 1;
		for (int iter = 0; iter<16; iter++) {
			j = (j + divideLong(i, j)) >> 1;
		}
		return((int)j);
	}
}
