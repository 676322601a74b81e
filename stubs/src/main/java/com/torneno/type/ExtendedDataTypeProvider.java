// Stand-in for the platform's ExtendedDataTypeProvider: looks up data types for generated CDTs.
package com.torneno.type;

public interface ExtendedDataTypeProvider {
}
