package gui;

import controller.wolf.SingleCellPlateAnalyzerController;

import enums.SingleCellMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import model.data.IFCSFacade;
import model.data.ParameterType;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import view.SingleCellPlateAnalyzerViewFX;

public class CreateHeatMapPages
{
    /**
     * Creates a pdf page of all the single cell heat map
     *
     * @param document   PDFDocument to use.
     * @param controller controller that loads the plate data from the facade.
     * @param plateView  view that renders each heat map image.
     * @return pdf pages that will have the single cell heat map
     */
    static List<PDPage> createHeatMapPage(IFCSFacade facade, PDDocument document, SingleCellPlateAnalyzerController controller,
                                          SingleCellPlateAnalyzerViewFX plateView) throws IOException
    {
        List<PDPage> pages = new ArrayList<>();

        ParameterType[] heightParameterTypes = facade.getLaserCombo().getHeightParameterTypes();

        // NONE mode returns a one-page list holding only a notice, and the plate data is never
        // loaded.
        if (facade.getSingleCellMode().equals(SingleCellMode.NONE)) {
            //If there is none, we are going to make a pdf page to say that no single cell heat maps are present
            PDPage page = new PDPage(PDRectangle.A4);

            PDPageContentStream contents = new PDPageContentStream(document, page);
            putTitleOnPage(contents, "There are no single cell heat maps present for this file.", page.getMediaBox().getWidth());

            contents.close();

            pages.add(page);

            return pages;
        }

        // Plate data must be loaded before the view can render any of the heat maps below.
        controller.loadFromTuples(facade);


        PDPage page = null;
        PDPageContentStream contents = null;
        // Up to three images go on each page, stacked downward. The first has its lower edge at y
        // 525, and each next one sits directly below the previous by that image's drawn height.
        // Images 400 pixels tall are drawn 200 points tall, at 525, 325 and 125.
        int i = 0, imagesDrawn = 0, imagesPerPage = 3, imageOffset = 525;
        // Images are drawn at half their pixel size, so x = 306 - width / 4 centres each one on x
        // 306.
        float pageCenter = 306;

        //generate each heat map per height parameterType
        while(i < heightParameterTypes.length) {
            // A page and its titled stream are opened only when there is an image to draw, so no
            // empty titled page is produced.
            if(page == null) {
                page = new PDPage(PDRectangle.A4);

                contents = new PDPageContentStream(document, page);
                putTitleOnPage(contents, "Single Cell Heat Maps", page.getMediaBox().getWidth());
            }

            // The heat map option must be selected and the image made before getImage is read, or
            // the previous image would be drawn.
            plateView.selectHeatMapOption(heightParameterTypes[i]);
            plateView.makeImage();

            PDImageXObject plateImage  = LosslessFactory.createFromImage(document, plateView.getImage());
            contents.drawImage(plateImage, pageCenter - (plateImage.getWidth() / 4),
                    imageOffset, plateImage.getWidth() / 2, plateImage.getHeight() / 2);

            imageOffset -= plateImage.getHeight() / 2;

            imagesDrawn++;
            i++;

            // The page is flushed when full or after the last parameter, so a partly filled final
            // page is kept. With no height parameters the returned list is empty.
            if(imagesDrawn >= imagesPerPage || i >= heightParameterTypes.length)  {
                contents.close();
                pages.add(page);

                imageOffset = 525;
                imagesDrawn = 0;
                page = null;
            }
        }

        return pages;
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
        float xPosition =
                (pageWidth - (((font.getStringWidth(messageText) / 1000) * fontSize))) / 2;
        contents.newLineAtOffset(xPosition, 790);
        contents.showText(messageText);
        contents.endText();
    }
}
