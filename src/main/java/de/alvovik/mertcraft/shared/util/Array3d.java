/*
 * Stores a width × height × length grid of objects in one flat array, with x varying fastest, then
 * y, then z.
 */
package de.alvovik.mertcraft.shared.util;

import java.lang.reflect.Array;

public class Array3d<E> {
	private final E[] array;
	private final int sx, sy, sz;

    @SuppressWarnings("unchecked")
    public Array3d(Class<E> clazz, int width, int height, int length) {
        sx = width; sy = height; sz = length;
        array = (E[]) Array.newInstance(clazz, width * height * length);
    }

    /**
     * With sx=4 and sy=3, the cell (1,2,1) maps to 1 + 4*(2 + 3*1) = 21. get and set do no bounds
     * check of their own, and inBounds is the separate test.
     */
    private int idx(int x, int y, int z) { return x + sx * (y + sy * z); }
    public E get(int x, int y, int z) { return array[idx(x, y, z)]; }
    public void set(int x, int y, int z, E e) { array[idx(x, y, z)] = e; }
    public boolean inBounds(int x, int y, int z) { return x >= 0 && x < sx && y >= 0 && y < sy && z >= 0 && z < sz; }
}
