/*
 * Model assembler that also holds a View through a setter and getter.
 */
package fiber.data.assemblers;

import fiber.core.api.view.View;

public interface ViewAssembler extends ModelAssembler
{
    void setView(View view);
    View getView();
}
