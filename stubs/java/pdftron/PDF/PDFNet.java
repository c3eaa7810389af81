// Stand-in for PDFTron PDFNet's pdftron.PDF.PDFNet: no licence key is valid here, so initialize refuses every key.
package pdftron.PDF;

import android.content.Context;

import pdftron.Common.PDFNetException;

public class PDFNet {

    public static void initialize(Context context, int resourceId, String licenseKey) throws PDFNetException {
        // Refuses every key, unlike PDFNet, which accepts a valid licence.
        throw new PDFNetException("PDFNet licence key refused: " + licenseKey);
    }
}
