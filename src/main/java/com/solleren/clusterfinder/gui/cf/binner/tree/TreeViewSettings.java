/*
 * Holds the mutable view options for the bin tree: filtering, sorting, grouping, result type,
 * selected bins and which pattern classes to show. Both the constructor and reset set the same
 * defaults: sort by RT ascending, group by spectrum bin, regular results, and only complete
 * patterns shown.
 */
package com.solleren.clusterfinder.gui.cf.binner.tree;

import com.solleren.clusterfinder.data.IROAFeatureBin;
import com.solleren.clusterfinder.data.compare.SortDirection;
import com.solleren.clusterfinder.data.compare.SortProperty;
import com.solleren.clusterfinder.data.enums.DiscoverySearchResultType;
import com.solleren.clusterfinder.data.enums.IROAPatternClass;
import com.solleren.clusterfinder.gui.dialogs.GroupBy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class TreeViewSettings
{
    private boolean filterEnabled = false;
    private SortProperty sortProperty = SortProperty.RT;
    private SortDirection sortDirection = SortDirection.ASC;
    private GroupBy treeGrouping = GroupBy.BY_SPECTRUM_BIN;
    private DiscoverySearchResultType resultType = DiscoverySearchResultType.Regular;
    /**
     * selectedBins is a set, so duplicate bins collapse. patternClasses is a list and keeps order
     * and duplicates.
     */
    private Collection<IROAFeatureBin> selectedBins = new HashSet<>();
    private Collection<IROAPatternClass> patternClasses = new ArrayList<>();
    private boolean showAll;

    public TreeViewSettings()
    {
        this.patternClasses.add(IROAPatternClass.COMPLETE_PATTERN);
        this.showAll = false;
    }

    /**
     * Replaces selectedBins with a new set but clears patternClasses in place. A collection
     * obtained earlier from getSelectedBins therefore no longer reflects these settings, while one
     * from getPatternClasses still does.
     */
    public void reset()
    {
        this.filterEnabled = false;
        this.sortProperty = SortProperty.RT;
        this.sortDirection = SortDirection.ASC;
        this.treeGrouping = GroupBy.BY_SPECTRUM_BIN;
        this.resultType = DiscoverySearchResultType.Regular;
        this.selectedBins = new HashSet<>();
        this.patternClasses.clear();
        this.patternClasses.add(IROAPatternClass.COMPLETE_PATTERN);
        this.showAll = false;

    }
    
    public boolean isFilterEnabled()
    {
        return filterEnabled;
    }

    public void setFilterEnabled(boolean filterEnabled)
    {
        this.filterEnabled = filterEnabled;
    }

    public SortProperty getSortProperty()
    {
        return sortProperty;
    }

    public void setSortProperty(SortProperty sortProperty)
    {
        this.sortProperty = sortProperty;
    }

    public SortDirection getSortDirection()
    {
        return sortDirection;
    }

    public void setSortDirection(SortDirection sortDirection)
    {
        this.sortDirection = sortDirection;
    }

    public GroupBy getTreeGrouping()
    {
        return treeGrouping;
    }

    public void setTreeGrouping(GroupBy treeGrouping)
    {
        this.treeGrouping = treeGrouping;
    }

    public DiscoverySearchResultType getResultType()
    {
        return resultType;
    }

    public void setResultType(DiscoverySearchResultType resultType)
    {
        this.resultType = resultType;
    }

    /**
     * Returns the held collection itself, so changes made by the caller alter these settings
     * directly.
     */
    public Collection<IROAFeatureBin> getSelectedBins()
    {
        return selectedBins;
    }

    /**
     * Copies into the held set instead of keeping the argument, so later changes to the caller's
     * collection have no effect. Passing the collection returned by getSelectedBins clears it
     * before copying and leaves it empty. Passing null throws after the clear.
     */
    public void setSelectedBins(Collection<IROAFeatureBin> selectedBins)
    {
        this.selectedBins.clear();
        this.selectedBins.addAll(selectedBins);
    }

    public Collection<IROAPatternClass> getPatternClasses()
    {
        return patternClasses;
    }

    /**
     * Follows the same copy-in rule as setSelectedBins. An empty argument leaves no pattern class
     * selected.
     */
    public void setPatternClasses(Collection<IROAPatternClass> patternClasses)
    {
        this.patternClasses.clear();
        this.patternClasses.addAll(patternClasses);
    }

    public boolean isShowAll()
    {
        return showAll;
    }

    public void setShowAll(boolean showAll)
    {
        this.showAll = showAll;
    }

}
