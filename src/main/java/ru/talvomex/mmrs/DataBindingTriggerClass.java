/*
 * Empty marker class carrying the data binding build-info annotation.
 */
package ru.talvomex.mmrs;

import androidx.databinding.BindingBuildInfo;

@BindingBuildInfo
public class DataBindingTriggerClass {
}
