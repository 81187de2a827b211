/*
 * Declares an empty final class with no fields or methods.
 */
package de.prinenor.sensor;

public final class SntpClient$$ExternalSyntheticBackport0 {
}
