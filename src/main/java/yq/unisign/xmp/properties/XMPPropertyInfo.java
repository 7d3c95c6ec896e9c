package yq.unisign.xmp.properties;

import com.adobe.xmp.options.PropertyOptions;

/**
 * A property and information about it.
 * 
 */
public interface XMPPropertyInfo extends XMPProperty
{

    /**
     * @return Returns the namespace URI for the property.
     */
    String getNamespace();

    /**
     * @return Returns the full path of the property
     */
    String getPath();

    /**
     * @return Returns the string value of the property
     */
    String getValue();

    /**
     * @return Returns the option flags of the property
     */
    PropertyOptions getOptions();

}
