// Stand-in for the platform's TypeService: the data type service handed to converters.
package com.torneno.suiteapi.type;

public class TypeService {
}
