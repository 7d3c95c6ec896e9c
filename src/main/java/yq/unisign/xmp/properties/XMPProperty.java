package yq.unisign.xmp.properties;

import com.adobe.xmp.options.PropertyOptions;

/**
 * A property's string value together with its option flags and language.
 */
public interface XMPProperty
{

    /**
     * @return Returns the string value of the property
     */
    String getValue();

    /**
     * @return Returns the option flags of the property
     */
    PropertyOptions getOptions();

    /**
     * @return Returns the language of the Property
     */
    String getLanguage();
}
