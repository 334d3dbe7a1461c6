/* Stand-in for the outside code generator (fiber.gen): written for this project from its callers. */
package fiber.gen.java.utils;

import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.view.SourceProperty;
import fiber.core.api.view.View;

import java.util.ArrayList;
import java.util.List;

/** Choices shared by the bean generators. */
public class JavaGenerationUtils
{
    /** The view's properties that are not collections, in file order: the view class's constructor. */
    public List<SourceProperty> getConstructorProperties(View view)
    {
        List<SourceProperty> properties = new ArrayList<SourceProperty>();
        for (Property property : view.getProperties())
        {
            if (property instanceof SourceProperty && !property.getType().isCollectionType())
                properties.add((SourceProperty) property);
        }
        return properties;
    }

    /** Whether the leaf type is blob or clob. */
    public boolean isLobType(DataProperty property)
    {
        String name = property.getType().getLeafType().getName();
        return "blob".equals(name) || "clob".equals(name);
    }
}
