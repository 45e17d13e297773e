/*
 * QR capacity check: whether a number of data bits fits a version at an error-correction level.
 */
package unnamed;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Version;

public abstract class CharTables {
    public static boolean fits(int numInputBits, Version version, ErrorCorrectionLevel ecLevel) {
        // Data codewords are the version's total minus its error-correction codewords.
        int dataCodewords = version.getTotalCodewords() - version.getECBlocksForLevel(ecLevel).getTotalECCodewords();
        return dataCodewords >= (numInputBits + 7) / 8;
    }
}
