// Stand-in for PDFTron PDFNet's pdftron.Common.PDFNetException: the checked error of every document call.
package pdftron.Common;

public class PDFNetException extends Exception {

    public PDFNetException(String message) {
        super(message);
    }

    public PDFNetException(String message, Throwable cause) {
        super(message, cause);
    }
}
