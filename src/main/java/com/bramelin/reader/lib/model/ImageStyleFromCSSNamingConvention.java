/*
 * Holds an image style's class name, width, height, background colour and download flag. Width and
 * height are stored raw together with a unit type, and the getters convert percentages of the
 * portrait display size into values on every call.
 */
package com.bramelin.reader.lib.model;

import com.bramelin.reader.application.ReaderLibApplicationBase;

public class ImageStyleFromCSSNamingConvention
{
    private String className;
    /**
     * Defaults to 0, so the getters return 0 until a value is set, whatever the type.
     */
    private Integer rawWidth  = 0;
    private ImageDimensionType widthType;
    private Integer rawHeight = 0;
    private ImageDimensionType heightType;
    public Integer backgroundColor;
    private boolean isDownloadStyle;

    public ImageStyleFromCSSNamingConvention()
    {

    }

    public void setRawWidth(Integer width)
    {
        rawWidth = width;
    }

    public void setWidthType(ImageDimensionType widthType)
    {
        this.widthType = widthType;
    }

    public void setRawHeight(Integer rawHeight)
    {
        this.rawHeight = rawHeight;
    }

    public void setHeightType(ImageDimensionType heightType)
    {
        this.heightType = heightType;
    }


    /**
     * The percentage types scale by the portrait display height or width and truncate toward zero:
     * 50 with a height of 1920 gives 960. Any other type, including null, returns the raw value
     * unchanged.
     */
    private Integer getMetricForDimmensionType(Integer rawMetric, ImageDimensionType dimensionType)
    {
        if (dimensionType == ImageDimensionType.PercentPortraitScreenHeight)
        {
            rawMetric = (int) (rawMetric * ReaderLibApplicationBase.getInstance().GetAppDisplaySizePortrait().height / 100f);
        }   else if (dimensionType == ImageDimensionType.PercentPortraitScreenWidth)
        {
            rawMetric = (int) (rawMetric * ReaderLibApplicationBase.getInstance().GetAppDisplaySizePortrait().width / 100f);
        }
        return rawMetric;
    }

    public Integer getWidth()
    {
         return getMetricForDimmensionType(rawWidth,widthType);
    }

    public Integer getHeight()
    {
        return getMetricForDimmensionType(rawHeight,heightType);
    }

    public void setIsDownloadStyle(boolean isDownloadStyle)
    {
        this.isDownloadStyle = isDownloadStyle;
    }


    public boolean isDownloadStyle()
    {
        return isDownloadStyle;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
