/*
 * Input of the QR text encoder: the text, whether it is GS1 data (an FNC1 marker goes first), the
 * set of charsets its byte runs may use (index 0 is ISO-8859-1, the priority charset is tried
 * first) and the error-correction level.
 */
package unnamed;

import com.google.zxing.common.ECIEncoderSet;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.nio.charset.Charset;

public final class QrEncoder {
    public final String text;
    public final boolean gs1;
    public final ECIEncoderSet encoderSet;
    public final ErrorCorrectionLevel ecLevel;

    public QrEncoder(String text, Charset priority, boolean gs1, ErrorCorrectionLevel ecLevel) {
        this.text = text;
        this.gs1 = gs1;
        this.encoderSet = new ECIEncoderSet(text, priority, -1);
        this.ecLevel = ecLevel;
    }
}
