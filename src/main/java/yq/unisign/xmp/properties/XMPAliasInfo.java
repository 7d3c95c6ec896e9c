package yq.unisign.xmp.properties;

import com.adobe.xmp.options.AliasOptions;

/**
 * Information for aliases.
 * 
 */
public interface XMPAliasInfo
{
    /**
     * Gets the namespace URI for the alias.
     * 
     * @return Returns the namespace URI.
     */
    String getNamespace();

    /**
     * Gets the prefix for the alias.
     * 
     * @return Returns the prefix.
     */
    String getPrefix();

    /**
     * Gets the property name for the alias.
     * 
     * @return Returns the property name.
     */
    String getPropName();

    /**
     * Gets the alias form to specify in order to create an alias item.
     * 
     * @return Returns the alias form of the alias.
     */
    AliasOptions getAliasForm();
}
