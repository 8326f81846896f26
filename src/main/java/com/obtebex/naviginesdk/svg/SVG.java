package com.obtebex.naviginesdk.svg;

import android.graphics.Picture;

/**
 * A thin adapter on the androidsvg package.
 */
public class SVG
{
  private final com.caverock.androidsvg.SVG mSvg;

  private SVG(com.caverock.androidsvg.SVG svg)
  {
    mSvg = svg;
  }

  public static SVG getFromString(String svg) throws SVGParseException
  {
    try {
      return new SVG(com.caverock.androidsvg.SVG.getFromString(svg));
    }
    catch (com.caverock.androidsvg.SVGParseException e) {
      throw new SVGParseException(e);
    }
  }

  public Picture getPicture()
  {
    return mSvg.renderToPicture();
  }
}
