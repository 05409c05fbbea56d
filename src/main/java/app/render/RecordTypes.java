package app.render;

import app.image.ImageFormat;
import app.image.ImageTypes;

/**
 * Picture formats by the type byte of a picture entry: 2 EMF, 3 WMF, 4 PICT, 5 JPEG, 6 PNG, 7 DIB.
 */
public interface RecordTypes {

    /**
     * Indexed by the type byte itself, so entries 0 and 1 fill the slots below EMF.
     */
    ImageFormat[] FORMAT_TYPES = { CellValue.EMPTY_TYPE, CellValue.DEFAULT_TYPE, CellValue.EMF, CellValue.WMF,
            CellValue.PICT, ImageTypes.JPEG, ImageTypes.PNG, ImageTypes.DIB };
}
