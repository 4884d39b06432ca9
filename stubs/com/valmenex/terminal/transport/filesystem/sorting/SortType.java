package com.valmenex.terminal.transport.filesystem.sorting;

import com.valmenex.terminal.transport.filesystem.items.FileSystemItem;

import java.util.Comparator;

/**
 * Replacement for the terminal library (see SessionHandle): how a listing is ordered, folders
 * first.
 */
public enum SortType {
    Name(Comparator.comparing(item -> item.getName().toLowerCase())),
    Size(Comparator.comparingLong(FileSystemItem::getSize)),
    Date(Comparator.comparingLong(FileSystemItem::getModified));

    private final Comparator<FileSystemItem> order;

    SortType(Comparator<FileSystemItem> order) {
        this.order = order;
    }

    public Comparator<FileSystemItem> comparator() {
        return Comparator.comparing((FileSystemItem item) -> !item.isDirectory()).thenComparing(order);
    }
}
