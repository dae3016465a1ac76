package com.welrator.eibbus.data;

/**
 * A KNX datapoint type code: the main type in the high byte, the subtype in the low byte
 * (0xFF for a root type), e.g. 0x0901 is 9.001.
 */
public interface EibType
{
	/* size class of the encoded value, see Helper.getDataRawType */
	int getRawType();

	/* the root code of the main type, low byte 0xFF */
	int getEibType();

	/* the full subtype code, or -1 for a root type */
	int getEibSubType();

	EibTypeDef getEibTypeDef();

	public final static class Helper
	{
		/** Data length of variable-length strings. */
		public final static int RAW_VARIABLE = 0;
		/** Unknown main type. */
		public final static int RAW_UNKNOWN = -1;

		/**
		 * Returns the length of the encoded value in bits for the main type (high byte) of
		 * eibType, RAW_VARIABLE for variable-length strings and RAW_UNKNOWN otherwise. Values of
		 * 6 bits or less travel in the APCI byte of the frame.
		 */
		public final static int getDataRawType(int eibType)
		{
			switch ((eibType >> 8) & 0xff) {
				case 0x01: return 1;
				case 0x02: case 0x17: return 2;
				case 0x1F: return 3;
				case 0x03: return 4;
				case 0x04: case 0x05: case 0x06: case 0x11: case 0x12: case 0x14: case 0x15: case 0x1A: return 8;
				case 0x07: case 0x08: case 0x09: return 16;
				case 0x0A: case 0x0B: case 0x1E: case 0xE8: return 24;
				case 0x0C: case 0x0D: case 0x0E: case 0x0F: case 0x1B: return 32;
				case 0x13: case 0x1D: return 64;
				case 0x10: return 112;
				case 0x18: case 0x1C: return RAW_VARIABLE;
				default: return RAW_UNKNOWN;
			}
		}

		/* true for the main types that carry a two's complement number */
		public final static boolean isSignedType(int eibType)
		{
			final int main = (eibType >> 8) & 0xff;
			return (main == 0x06) || (main == 0x08) || (main == 0x0D) || (main == 0x1D);
		}
	}
}
