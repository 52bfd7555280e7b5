package com.belriza.util;

/**
 * A point in float coordinates, so a division normalises it to 0..1.
 */
public class Point {
	public float x;
	public float y;
}
