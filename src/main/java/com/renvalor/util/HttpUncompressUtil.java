/*
 * Declares one method per compression or archive format, each taking the encoded stream and
 * returning its decoded bytes; HttpUncompressUtilMemory returns null when decoding fails.
 */
package com.renvalor.util;

import java.io.InputStream;

/**
 * Decodes a request body sent in one of the ContentEncoding formats.
 */
public interface HttpUncompressUtil {

	byte[] uncompressZip(InputStream iStream);

	byte[] uncompressGZ(InputStream iStream);

	byte[] uncompressXZ(InputStream iStream);

	byte[] uncompressZ(InputStream iStream);

	byte[] uncompressLZMA(InputStream iStream);

	byte[] uncompressDEFLATE(InputStream iStream);

	byte[] uncompressSZ(InputStream iStream);

	byte[] uncompressLZ4(InputStream iStream);

	byte[] uncompressBZ2(InputStream iStream);

	byte[] uncompressZSTD(InputStream iStream);

	byte[] uncompressTAR(InputStream iStream);

	byte[] uncompressTGZ(InputStream iStream);
}
