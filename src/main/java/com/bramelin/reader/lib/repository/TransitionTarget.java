/*
 * Pairs the content a transition leads to with an optional intent; the one-argument constructor
 * leaves the intent null, so nothing is started for it.
 */
package com.bramelin.reader.lib.repository;

import android.content.Intent;

import com.bramelin.reader.lib.model.IContent;

public class TransitionTarget {
    public IContent targetContent =null;
    public Intent targetIntent =null;

    public TransitionTarget(IContent targetContent) {
        this.targetContent = targetContent;
    }

    public TransitionTarget(IContent targetContent, Intent targetIntent) {
        this(targetContent);
        this.targetIntent = targetIntent;
    }
}
