/*
 * Interface returning a buffer of image data for the given image metadata.
 */
package org.galvirio.ccs.drivers.reb.sim;

import java.nio.ByteBuffer;

import org.galvirio.ccs.drivers.reb.ImageMetadata;

public interface DataProvider {

    ByteBuffer getData(ImageMetadata metadata);

}
