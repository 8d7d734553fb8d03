package org.dmfs.mimedir.vcard;

import org.dmfs.mimedir.ParameterCodec;

/**
 * A mapping between property types and codes.
 * 
 */
public interface TypeMapping extends ParameterCodec
{
}
