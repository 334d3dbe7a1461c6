/*
 * Assembler contract that also carries a Model and a FilterService through paired setters and
 * getters.
 */
package fiber.data.assemblers;

import fiber.core.api.Model;
import fiber.gen.filter.FilterService;

import flex.data.assemblers.Assembler;

public interface ModelAssembler extends Assembler
{
    void setModel(Model model);
    Model getModel();
    void setFilterService(FilterService filterService);
    FilterService getFilterService();
}
