package com.obtebex.naviginesdk.svg;

/**
 * Thrown when an SVG image can't be parsed.
 */
public class SVGParseException extends Exception
{
  public SVGParseException(Throwable cause)
  {
    super(cause);
  }
}
