/*
 * Stand-in for Nokia's UI API (no registry serves it): fills polygons in an ARGB colour, its
 * alpha applied, by drawing a see-through MIDP image over the polygon's bounds.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics
{
	private Graphics graphics;

	DirectGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}

	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
	{
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int i = 0; i < nPoints; i++)
		{
			left = Math.min(left, xPoints[xOffset+i]);
			right = Math.max(right, xPoints[xOffset+i]);
			top = Math.min(top, yPoints[yOffset+i]);
			bottom = Math.max(bottom, yPoints[yOffset+i]);
		}
		int width = right-left;
		int height = bottom-top;
		if (width <= 0 || height <= 0)
			return;
		int[] pixels = new int[width*height];
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				// Even-odd rule, tested at the pixel's centre
				double px = left+x+0.5;
				double py = top+y+0.5;
				boolean inside = false;
				for (int i = 0, j = nPoints-1; i < nPoints; j = i++)
				{
					double xi = xPoints[xOffset+i], yi = yPoints[yOffset+i];
					double xj = xPoints[xOffset+j], yj = yPoints[yOffset+j];
					if ((yi > py) != (yj > py) && px < (xj-xi)*(py-yi)/(yj-yi)+xi)
						inside = !inside;
				}
				if (inside)
					pixels[y*width+x] = argbColor;
			}
		}
		graphics.drawImage(Image.createRGBImage(pixels, width, height, true), left, top, Graphics.TOP | Graphics.LEFT);
	}
}
