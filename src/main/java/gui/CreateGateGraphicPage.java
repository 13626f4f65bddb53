package gui;

import gui_controller.GateGraphicDialog;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class CreateGateGraphicPage
{
    /**
     * Creates a pdf page of the hierarchy for the gates.
     *
     * @param logoPDFImage logo drawn at the top of the page.
     * @param document     PDFDocument to use.
     * @param gui          current instance of nano gui.
     * @return pdf page that will have the hierarchy.
     */
    public static PDPage createGateGraphicPage(PDImageXObject logoPDFImage, PDDocument document, NanoGUI gui)
            throws IOException
    {
        // will not have Standard Paper size letter 8.5" x 11"
        PDPage page = new PDPage(PDRectangle.A4);

        // Both branches close this stream before the page is returned, so the page's content is
        // fully written when it is handed back.
        PDPageContentStream contents = new PDPageContentStream(document, page);
        if (!gui.getGalleryUsed().getGateRefModel().getTreeElements().isEmpty()) {
            //put header details
            GateGraphicDialog gateDialog = new GateGraphicDialog(gui.getGalleryUsed(),true);
            PDImageXObject gateGraphic = LosslessFactory.createFromImage(document, gateDialog.getImage());
            // The gate image is drawn at two thirds of its pixel size. For example, 900 x 600
            // pixels become 600 x 400 points.
            double imgW = gateGraphic.getWidth() / 1.5;
            double imgH = gateGraphic.getHeight() / 1.5;

            // The logo is drawn at one third of its pixel size with its lower-left corner at (415,
            // 780), beside the title baseline at 790 near the top of the 842-point-high A4 page.
            contents.drawImage(logoPDFImage, 415, 780, logoPDFImage.getWidth() / 3, logoPDFImage.getHeight() / 3);


            putTitleOnPage(contents, "Gate Hierarchy States", page.getMediaBox().getWidth());
            // The image is anchored by its lower-left corner at (70, 20), so it grows upward from
            // the bottom margin.
            contents.drawImage(gateGraphic, 70, 20, (int) imgW, (int) imgH);
            contents.close();
        } else {
            putTitleOnPage(contents, "There are no gates present for this file.", page.getMediaBox().getWidth());
            contents.close();
        }

        return page;
    }

    /**
     * Puts a title at the top of this page.
     * The title will be centered at the top of the page.
     *
     * @param contents    pdf contents with the associated pdf page for it.
     * @param messageText title to put on this page at top.
     * @param pageWidth   width of the document page.
     * @throws IOException unable to write to output stream.
     */
    private static void putTitleOnPage(PDPageContentStream contents, String messageText, float pageWidth)
            throws IOException
    {
        PDFont font = PDType1Font.HELVETICA_BOLD;
        int fontSize = 12;
        contents.beginText();
        contents.setFont(font, fontSize);
        // Type 1 glyph widths are in thousandths of the font size, so the width in points is
        // getStringWidth / 1000 * 12. On a 595-point-wide A4 page, a 200-point title starts at x
        // 197.5.
        float xPosition =
                (pageWidth - (((font.getStringWidth(messageText) / 1000) * fontSize))) / 2;
        contents.newLineAtOffset(xPosition, 790);
        contents.showText(messageText);
        contents.endText();

    }
}
