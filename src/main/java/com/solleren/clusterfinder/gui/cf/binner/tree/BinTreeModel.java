/*
 * Builds and maintains a Swing tree model of IROA bins and data files, finding existing nodes
 * through the inherited treeObjects map. Top-level bins are appended under the "IROA bins" node,
 * while a bin with a parent bin goes under an "Adducts and fragments" node of its parent's node,
 * so the parent must be in the tree first; addSortedBins keeps that order. Each bin node gets an
 * optional composite tandem node, one node per feature with its tandem spectra, and an adducts
 * node when it has child bins. addObject must run on the Swing event thread, and getBins and the
 * lookup methods read back from treeObjects.
 */
package com.solleren.clusterfinder.gui.cf.binner.tree;

import com.solleren.clusterfinder.data.CompositeTandemMs;
import com.solleren.clusterfinder.data.FileFeatureCollection;
import com.solleren.clusterfinder.data.IROAFeature;
import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.TandemMassSpectrum;
import com.solleren.clusterfinder.data.TandemMassSpectrumCollection;
import com.solleren.clusterfinder.data.compare.SpectrumBinComparator;
import com.solleren.clusterfinder.gui.dialogs.TreeNodeFinder;
import com.solleren.clusterfinder.gui.tree.BaseTreeModel;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree model for IROA bins and data files
 */
public class BinTreeModel extends BaseTreeModel
{
	private static final long serialVersionUID = 2581653702677751741L;

	/**
	 * These labels become the user objects of the grouping nodes; adductsLabel is also the name
	 * addObject searches for under a parent bin's node, so a change here changes which existing
	 * node is reused.
	 */
	public static final String dataFilesLabel= "Data files";
	public static final String rootLabel = "Data";
	public static final String iroaBinsLabel = "IROA bins";
	public static final String peaksLabel = "Peaks";
	public static final String adductsLabel = "Adducts and fragments";
	private DefaultMutableTreeNode rootNode;
	
	/**
	 * Not attached to the root by the constructor; addObject appends file collection nodes beneath
	 * it.
	 */
	private final DefaultMutableTreeNode dataFilesNode = new DefaultMutableTreeNode(dataFilesLabel);
	private final DefaultMutableTreeNode iroaBinsNode = new DefaultMutableTreeNode(iroaBinsLabel);
	
	public BinTreeModel()
	{
		super(new DefaultMutableTreeNode(rootLabel));
		
		// Cached so getRootNode and getRoot both hand back the node passed to the superclass.
		rootNode = (DefaultMutableTreeNode) super.getRoot();

		// Only the bins node is placed under the root here, at index 0.
		insertNodeInto(iroaBinsNode, rootNode, 0);
	}
	
	/**
	 * Add object to tree model
	 * 
	 * @param object
	 */	
	@Override
	public boolean addObject(Object object)
	{
		// Throws rather than editing the model from another thread.
		if (!SwingUtilities.isEventDispatchThread())
			throw new IllegalStateException("This method must be called from Swing thread");
		// Set only in the FileFeatureCollection branch; the bin branches return directly and the
		// feature branch leaves it unchanged.
		boolean added = false;

		if (object instanceof IROAFeatureBin)
		{
			IROAFeatureBin bin = (IROAFeatureBin) object;

			// A bin without a parent bin is top level and is appended as the last child of the
			// bins node.
			if (bin.getParentBin() == null)
			{
				addBinNode(bin, iroaBinsNode);
				return true;
			}
			else if (treeObjects.containsKey(bin.getParentBin()))
			{
				// The parent bin's node is taken from treeObjects, so the parent must have been
				// added earlier.
				DefaultMutableTreeNode parentNode = treeObjects.get(bin.getParentBin());
				
				// An adducts node already under the parent, such as the one addBinNode creates for
				// bins with child bins, is reused so siblings share one group.
				DefaultMutableTreeNode adductsNode = TreeNodeFinder.findNodeByName(adductsLabel, parentNode);
				if (adductsNode != null)
				{
					addBinNode(bin, adductsNode);
					return true;
				}
				else
				{
					// Created on demand as the parent's last child when no adducts node is found.
					adductsNode = new DefaultMutableTreeNode(adductsLabel);
					insertNodeInto(adductsNode, parentNode, getChildCount(parentNode));
					addBinNode(bin, adductsNode);
					return true;
				}
			}
			else
			{
				// The parent bin is not in the tree yet, so the bin is not added and the caller
				// gets false.
				return false;
			}
		}
		else if (object instanceof IROAFeature)
		{
			IROAFeature feature = (IROAFeature) object;

			// A feature is attached only when its parent bin has a node; otherwise nothing is
			// inserted.
			DefaultMutableTreeNode child = treeObjects.get(feature.getParentBin());

			if (child != null)
			{
				DefaultMutableTreeNode featureNode = new DefaultMutableTreeNode(feature);
				
				// The composite node is inserted before the tandem collection node, so it comes
				// first among the feature's children.
				if (feature.getSpectrum() != null && !feature.getSpectrum().getTandemSpectra().isEmpty())
				{
					CompositeTandemMs compositeTandemMs = feature.getCompositeTandemMs();
					if (compositeTandemMs != null)
					{
						DefaultMutableTreeNode compositeNode = new DefaultMutableTreeNode(compositeTandemMs);
						insertNodeInto(compositeNode, featureNode, getChildCount(featureNode));
					}
					
					if (!feature.getSpectrum().getTandemSpectra().isEmpty())
					{
						// Wraps the feature's tandem spectra in one collection node with one child
						// per spectrum.
						TandemMassSpectrumCollection tandemSpectraCollection = new TandemMassSpectrumCollection(feature.getSpectrum().getTandemSpectra());
						DefaultMutableTreeNode tandemSpectraNode = new DefaultMutableTreeNode(tandemSpectraCollection);
						for (TandemMassSpectrum spectrum : tandemSpectraCollection.getMsmsCollection()) {
							DefaultMutableTreeNode spectrumNode = new DefaultMutableTreeNode(spectrum);
							insertNodeInto(spectrumNode, tandemSpectraNode, getChildCount(tandemSpectraNode));
						}
						insertNodeInto(tandemSpectraNode, featureNode, getChildCount(featureNode));
					}
				}
				
				insertNodeInto(featureNode, child, getChildCount(child));
			}			
		}

		// A separate if, not an else-if, so the file collection check runs after the bin and
		// feature checks.
		if (object instanceof FileFeatureCollection)
		{
			FileFeatureCollection featuresIn = (FileFeatureCollection) object;
			addFileCollectionNode(featuresIn, dataFilesNode);
			added = true;
		}
		
		return added;
	}
	
	/**
	 * Add sorted IROA bins
	 * 
	 * @param inBins
	 * @param sorter 
	 */
	public void addSortedBins(Collection<IROAFeatureBin> inBins, SpectrumBinComparator sorter)
	{
		// Top-level bins go first so that their nodes exist when child bins look up their parents.
		inBins.stream()
			.filter(bin -> bin.getParentBin() == null)
			.sorted(sorter)
			.forEachOrdered(bin -> addObject((Object) bin));
		
		// Each child bin is accepted only if its parent's node exists at that moment; addObject
		// returns false otherwise and the result is not checked here.
		inBins.stream()
			.filter(bin -> bin.getParentBin() != null)
			.sorted(sorter)
			.forEachOrdered(bin -> addObject((Object) bin));
	}

	/**
	 * Replace old bin node with a new bin
	 * 
	 * @param oldBin
	 * @param newBin
	 */
	public void replaceBin(IROAFeatureBin oldBin, IROAFeatureBin newBin)
	{
		// oldBin must already be in the tree: otherwise oldNode is null and the next line throws a
		// NullPointerException.
		DefaultMutableTreeNode oldNode = treeObjects.get(oldBin);
		DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) oldNode.getParent();
		// The position is read before removal so the new node takes the same slot, e.g. an old bin
		// at index 2 is replaced at index 2.
		int index = parentNode.getIndex(oldNode);
		removeObject(oldBin);
		
		DefaultMutableTreeNode binNode = new DefaultMutableTreeNode(newBin);		
		insertNodeInto(binNode, parentNode, index);
		
		// Here each feature node gets its composite node as well, while the bin-level composite
		// node that addBinNode adds is not created.
		for (IROAFeature feature : newBin.getFeatures())
		{
			DefaultMutableTreeNode featureNode = new DefaultMutableTreeNode(feature);
			if (feature.getSpectrum() != null && !feature.getSpectrum().getTandemSpectra().isEmpty())
			{
				CompositeTandemMs compositeTandemMs = feature.getCompositeTandemMs();
				if (compositeTandemMs != null)
				{
					DefaultMutableTreeNode compositeNode = new DefaultMutableTreeNode(compositeTandemMs);
					insertNodeInto(compositeNode, featureNode, getChildCount(featureNode));
				}
				
				if (!feature.getSpectrum().getTandemSpectra().isEmpty())
				{
					TandemMassSpectrumCollection tandemSpectraCollection = new TandemMassSpectrumCollection(feature.getSpectrum().getTandemSpectra());
					DefaultMutableTreeNode tandemSpectraNode = new DefaultMutableTreeNode(tandemSpectraCollection);
					for (TandemMassSpectrum spectrum : tandemSpectraCollection.getMsmsCollection()) {
						DefaultMutableTreeNode spectrumNode = new DefaultMutableTreeNode(spectrum);
						insertNodeInto(spectrumNode, tandemSpectraNode, getChildCount(tandemSpectraNode));
					}
					insertNodeInto(tandemSpectraNode, featureNode, getChildCount(featureNode));
				}		
			}
			
			insertNodeInto(featureNode, binNode, getChildCount(binNode));
		}
		
		// The adducts node is left empty; child bins are not re-added by this method.
		if (!newBin.getChildBins().isEmpty())
		{
			DefaultMutableTreeNode adductsNode = new DefaultMutableTreeNode(adductsLabel);		
			insertNodeInto(adductsNode, binNode, getChildCount(binNode));
		}
	}
	
	/**
	 * Add IROA bin
	 * 
	 * @param bin
	 * @param parentNode
	 */
	private void addBinNode(IROAFeatureBin bin, DefaultMutableTreeNode parentNode)
	{
		DefaultMutableTreeNode binNode = new DefaultMutableTreeNode(bin);		
		insertNodeInto(binNode, parentNode, getChildCount(parentNode));
		
		// The label pairs the monoisotopic and C13 monoisotopic m/z with the spectra map size, so
		// a map of 3 entries ends the label with " (3 scans)".
		CompositeTandemMs compositeTandemMs = bin.getCompositeTandemMs();
		if (compositeTandemMs != null)
		{
			String compositeTandemMsLabel = 
					ClusterFinderConfiguration.getMzFormat().format(bin.getMonoisotopicMz()) + 
					" ~ " + 
					ClusterFinderConfiguration.getMzFormat().format(bin.getC13MonoisotopicMz()) + 
					" (" +  compositeTandemMs.getSpectraMap().size() + " scans)";
					
			compositeTandemMs.setDisplayLabel(compositeTandemMsLabel);
			
			DefaultMutableTreeNode compositeNode = new DefaultMutableTreeNode(compositeTandemMs);
			insertNodeInto(compositeNode, binNode, getChildCount(binNode));
		}
			
		// Feature nodes built here get only the tandem collection node, not a composite node.
		for (IROAFeature feature : bin.getFeatures())
		{
			DefaultMutableTreeNode featureNode = new DefaultMutableTreeNode(feature);
			if (feature.getSpectrum() != null && !feature.getSpectrum().getTandemSpectra().isEmpty())
			{
				if (!feature.getSpectrum().getTandemSpectra().isEmpty())
				{
					TandemMassSpectrumCollection tandemSpectraCollection = new TandemMassSpectrumCollection(feature.getSpectrum().getTandemSpectra());
					DefaultMutableTreeNode tandemSpectraNode = new DefaultMutableTreeNode(tandemSpectraCollection);
					for (TandemMassSpectrum spectrum : tandemSpectraCollection.getMsmsCollection()) {
						DefaultMutableTreeNode spectrumNode = new DefaultMutableTreeNode(spectrum);
						insertNodeInto(spectrumNode, tandemSpectraNode, getChildCount(tandemSpectraNode));
					}
					insertNodeInto(tandemSpectraNode, featureNode, getChildCount(featureNode));
				}		
			}
			
			insertNodeInto(featureNode, binNode, getChildCount(binNode));
		}
		
		// Added last, after the features, so the adducts group follows them; addObject later finds
		// it by name.
		if (!bin.getChildBins().isEmpty())
		{
			DefaultMutableTreeNode adductsNode = new DefaultMutableTreeNode(adductsLabel);		
			insertNodeInto(adductsNode, binNode, getChildCount(binNode));
		}
	}
	
	/**
	 * Add file feature collection node
	 * 
	 * @param collection
	 * @param parentNode
	 */
	private void addFileCollectionNode(FileFeatureCollection collection, DefaultMutableTreeNode parentNode)
	{
		DefaultMutableTreeNode collectionNode = new DefaultMutableTreeNode(collection);		
		insertNodeInto(collectionNode, parentNode, getChildCount(parentNode));
		
		// Each feature becomes a leaf under the collection node, in the collection's iteration
		// order.
		collection.getFeatures().stream().forEach(feat -> {
			DefaultMutableTreeNode featureNode = new DefaultMutableTreeNode(feat);
			insertNodeInto(featureNode, collectionNode, getChildCount(collectionNode));
		});
	}
	
	/**
	 * Check AWT thread
	 */
	public void checkEventThread(Object object, Object newObject)
	{
		// Throws when called off the Swing event thread.
		if (!SwingUtilities.isEventDispatchThread())
			throw new IllegalStateException("This method must be called from Swing thread");
		if (newObject instanceof IROAFeatureBin) {}
	}

	/**
	 * Get bins currently in tree model
	 * 
	 * @return
	 */
	public Collection<IROAFeatureBin> getBins()
	{
		// Bins come from the map keys, so only bins that have nodes are returned, each once.
		Collection<IROAFeatureBin> bins = treeObjects.keySet().stream()
				.filter(IROAFeatureBin.class::isInstance)
				.map(IROAFeatureBin.class::cast)
				.distinct()
				.collect(Collectors.toList());
		
		if (!bins.isEmpty())
			return bins;
		
		// Fallback when no bin is a key: bins are derived from feature keys instead.
		Collection<IROAFeature> features = treeObjects.keySet().stream()
				.filter(IROAFeature.class::isInstance)
				.map(IROAFeature.class::cast)
				.distinct()
				.collect(Collectors.toList());
		
		if (bins.isEmpty() && !features.isEmpty())
		{
			// Each feature contributes its parent bin once, e.g. three features from two bins
			// yield two bins.
			return features.stream()
					.map(feat -> feat.getParentBin())
					.distinct()
					.collect(Collectors.toList());
		}
		
		// Neither bins nor features are in the tree.
		return new ArrayList<>();
	}
	
	/**
	 * Get root node
	 * 
	 * @return
	 */
	public DefaultMutableTreeNode getRootNode()
	{
		return rootNode;
	}
	
	/**
	 * Get IROA bins node
	 * 
	 * @return
	 */
	public DefaultMutableTreeNode getIroaBinsNode()
	{
		return iroaBinsNode;
	}

	/**
	 * Get data files node
	 * 
	 * @return
	 */
	public DefaultMutableTreeNode getDataFilesNode()
	{
		return dataFilesNode;
	}
	
	/**
	 * Does tree contain object?
	 * 
	 * @param object
	 * @return
	 */
	public boolean containsObject(Object object)
	{
		// Checks the keys of treeObjects, the same map the other lookups use.
		return treeObjects.containsKey(object);
	}

	@Override
	public DefaultMutableTreeNode getNode(Object object)
	{
		// Returns the mapped node, or null when the object has no entry in treeObjects.
		return treeObjects.get(object);
	}

	@Override
	public Object getRoot()
	{
		// Returns the cached root node.
		return getRootNode();
	}
}
