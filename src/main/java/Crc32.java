/**
 * Provides Methods for Calculating CRC checksums (32bit).
 */
public final class Crc32 {

	/** private CheckSum Table. */
	int[] table;

	/** calculated CRC Value. */
	private int crc;

	/**
	 * Constructor. Builds Table with Values.
	 */
	Crc32() {
		buildTable();
	}

	/**
	 * Build the table for a quicker calculation.
	 */
	private void buildTable() {
		int i;
		table = new int[256];
		for (i = 0; i <= 255; i++) {

			int value = i;

			for (int j = 8; j > 0; j--) {

				if ((value & 1) == 1) {

					value = (value >>> 1) ^ 0xedb88320;

				} else {

					value >>>= 1;
				}
			}

			table[i] = value;
		}
	}

	/**
	 * Computes the CRC-32 checksum of the given message.
	 *
	 * @param message Text of which the CRC-32 checksum should be computed
	 *
	 * @return 32-bit checksum value (4 Byte).
	 */
	public final int checksum(final String message) {
		return checksumSeeded(message, 0xffffffff);
	}

	/**
	 * Computes the CRC-32 checksum of the given message.
	 *
	 * @param message Text of which the CRC-32 checksum should be computed
	 * @param seed Initial checksum value
	 *
	 * @return 32-bit checksum value (4 Byte)
	 */
	public final int checksumSeeded(final String message, final int seed) {
		return checksumBytes(message.getBytes(), seed);
	}

	/**
	 * Computes the CRC-32 checksum of the given message. Does not check for
	 * illegal values.
	 *
	 * @param buffer Text of which the CRC-32 checksum should be computed
	 * @param seed Initial checksum value
	 *
	 * @return 32-bit checksum value (4 Byte)
	 */
	public final int checksumBytes(final byte[] buffer, final int seed) {
		return updateCrc(buffer, 0, buffer.length, seed);
	}

	/**
	 * Update Crc Value.
	 *
	 * @param b Bytes from which the CRC-32 checksum should be computed
	 * @param off Offset
	 * @param len Length
	 * @param seed Initial checksum value
	 *
	 * @return calculated Crc
	 */
	public final int updateCrc(final byte[] b, final int off, final int len, final int seed) {
		int remaining, i;
		for (crc = seed, i = off, remaining = len; remaining-- != 0; i++) {
			crc = (crc >>> 8) ^ table[(crc ^ b[i]) & 0xff];
		}
		return crc;
	}
}
