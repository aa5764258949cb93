// Stand-in for AndroidAutoSize's Subunits (not served by any registry): the supported sub-unit.
package me.jessyan.autosize.unit;

public enum Subunits {
    PT
}
