/*
 * Wraps one feature bin so Swing drag-and-drop or clipboard transfer can carry it. It offers a
 * single flavor whose representation class is the bin type, and it hands back the same bin object
 * on request.
 */
package com.solleren.clusterfinder.gui.cf.binner.tree;

import com.solleren.clusterfinder.data.IROAFeatureBin;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class BinTransferable implements Transferable
{

    public static DataFlavor binFlavor = new DataFlavor(IROAFeatureBin.class, "Spectrum bin");

    DataFlavor[] flavors =
    {
        binFlavor
    };

    IROAFeatureBin bin;

    public BinTransferable(IROAFeatureBin bin)
    {
        this.bin = bin;
    }

    @Override
    synchronized public DataFlavor[] getTransferDataFlavors()
    {
        return flavors;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        // Any flavor whose representation class is the bin class is accepted, not only binFlavor,
        // so getTransferData returns the bin for such flavors too.
        return flavor.getRepresentationClass() == IROAFeatureBin.class;
    }

    @Override
    synchronized public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
    {
        if (isDataFlavorSupported(flavor))
        {
            return bin;
        } else
        {
            throw new UnsupportedFlavorException(flavor);
        }
    }

}
