package util.math;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;

/**
 * Arithmetic and string conversion for longs treated as unsigned 64-bit values.
 */
public final class UnsignedLongUtils
{
	/**
	 * Compares the two specified {@code long} values, treating them as unsigned
	 * values between 0 and 2^64 - 1 inclusive.
	 *
	 * @param a the first unsigned {@code long} to compare
	 * @param b the second unsigned {@code long} to compare
	 * @return a negative value if {@code a} is less than {@code b}; a positive
	 *     value if {@code a} is greater than {@code b}; or zero if they are equal
	 */
	public static int compareUnsigned(long a, long b)
	{
		return Longs.compare(flipSignBit(a), flipSignBit(b));
	}

	/**
	 * Returns dividend / divisor, where the dividend and divisor are treated as
	 * unsigned 64-bit quantities.
	 *
	 * @param dividend the dividend (numerator)
	 * @param divisor the divisor (denominator)
	 * @throws ArithmeticException if divisor is 0
	 */
	public static long divideUnsigned(long dividend, long divisor)
	{
		// A divisor with the top bit set is at least 2^63, so the unsigned quotient can only be 0
		// or 1.
		if (divisor < 0)
		{ // then this is a really big number (as the top bit is set in the divisor)
		return (compareUnsigned(dividend, divisor) >= 0) ? 1L : 0;
		}

		if (dividend >= 0)
		{ // then normal signed division works fine
			return dividend / divisor;
		}
		else
		{
			// The shift makes the dividend non-negative. Halving, dividing and doubling gives a
			// quotient at most 1 below the true one, and the remainder check adds that 1.
			final long quotient = (((dividend >>> 1) / divisor) << 1);
			final long remainder = dividend - quotient * divisor;
			return quotient + ((compareUnsigned(remainder, divisor) >= 0) ? 1L : 0);
		}
	}

	/**
	 * Flips the sign bit so that signed comparison orders the values as unsigned.
	 */
	private static long flipSignBit(long i)
	{
		// Maps 0 to Long.MIN_VALUE and -1 (2^64 - 1) to Long.MAX_VALUE, so the signed order
		// matches the unsigned one.
		return i ^ 0x8000_0000_0000_0000L;
	}

	/**
	 * Returns a string representation of {@code x} as an unsigned decimal value.
	 */
	public static String toUnsignedString(long x)
	{
		return toUnsignedStringRadix(x, 10);
	}

	/**
	 * Returns the unsigned string representation of {@code x} in the given radix.
	 */
	public static String toUnsignedStringRadix(long x, int radix)
	{
		final int radixMax = 36;
		final int radixMin = 1 << 1; // = 0x00000002
		Preconditions.checkArgument(radix >= radixMin && radix <= radixMax, "radix (%s) must be between Character.MIN_RADIX and Character.MAX_RADIX", radix);

		if (x == 0)
		{ // Simple case
		return "0";
		}
		else if (x > 0)
		{
			return Long.toString(x, radix);
		}
		else
		{
			// Sized for the longest output: radix 2 needs one char per bit, 64 in all.
			char[] buf = new char[1 << 6]; // 64
			int i = buf.length;
			final int radix_as_mask = radix - 1;
			// For a power-of-two radix, digits come from masking and shifting, e.g. radix 16 takes
			// 4 bits per digit.
			if ((radix & radix_as_mask) == 0) // If radix is a power of 2
			{
				int shift = Integer.numberOfTrailingZeros(radix);
				do
					buf[--i] = Character.forDigit(((int)x) & radix_as_mask, radix);
				while ((x >>>= shift) != 0);
			}
			else
			{
				// Divide once as unsigned; the quotient is then non-negative and plain division works
				long quotient;
				if ((radix & 1) == 0)
				{ // Even radix: halve both sides so the shifted dividend is non-negative
					// This is exact: floor(floor(x/2) / (radix/2)) equals floor(x/radix), e.g.
					// radix 10 divides x>>>1 by 5.
					quotient = (x >>> 1) / (radix >>> 1);
				}
				else
				{
					quotient = divideUnsigned(x, radix);
				}
				long d = radix;
				// Because the quotient is the exact unsigned one, r lies in 0..radix-1 and gives
				// the lowest digit; the rest come from the non-negative quotient.
				long r = x - quotient * d;
				buf[--i] = Character.forDigit((int) r, radix);
				while (quotient > 0)
				{
					buf[--i] = Character.forDigit((int) (quotient % d), radix);
					quotient /= d;
				}
			}

			return new String(buf, i, buf.length - i);
		}
	}

}
