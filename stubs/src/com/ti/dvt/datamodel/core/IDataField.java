/* Stands in for the host IDE's data-visualisation framework: one cell of a buffer record. */
package com.ti.dvt.datamodel.core;

public interface IDataField {
}
