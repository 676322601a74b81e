// Stand-in for the platform's ExtendedTypeService: the data type bean handed to generated CDTs.
package com.torneno.type;

public class ExtendedTypeService implements ExtendedDataTypeProvider {
}
