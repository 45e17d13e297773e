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
    public final boolean verbose;
    public final ECIEncoderSet encoder;
    public final ErrorCorrectionLevel hint;

    public QrEncoder(String text, Charset priority, boolean gs1, ErrorCorrectionLevel ecLevel) {
        this.text = text;
        this.verbose = gs1;
        this.encoder = new ECIEncoderSet(text, priority, -1);
        this.hint = ecLevel;
    }
}
