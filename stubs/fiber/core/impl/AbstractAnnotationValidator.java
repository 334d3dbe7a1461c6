/* Stand-in for the outside model library (fiber.core): written for this project from its callers. */
package fiber.core.impl;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DerivedProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.entity.Inline;
import fiber.core.api.entity.Method;
import fiber.core.api.entity.PassthroughFilter;
import fiber.core.api.entity.Variant;
import fiber.core.api.entity.VariantCase;
import fiber.core.api.entity.VariantDefault;
import fiber.core.api.entity.VersionProperty;
import fiber.core.api.service.Function;
import fiber.core.api.service.Service;
import fiber.core.api.style.LocalizeableStyleMessage;
import fiber.core.api.style.Mask;
import fiber.core.api.style.Style;
import fiber.core.api.style.Validation;
import fiber.core.api.view.View;

/** A validator that Model.resolve runs over the model; every visit passes unless overridden. */
public abstract class AbstractAnnotationValidator
{
    private BuildContext buildContext;

    public abstract String getId();

    public BuildContext getBuildContext() { return buildContext; }
    public void setBuildContext(BuildContext buildContext) { this.buildContext = buildContext; }

    public boolean preProcess() { return true; }
    public boolean postProcess() { return true; }
    public boolean visitModel(Model model) { return true; }
    public boolean visitEntity(Entity entity) { return true; }
    public boolean visitView(View view) { return true; }
    public boolean visitInline(Inline inline) { return true; }
    public boolean visitIdProperty(IdProperty idProperty) { return true; }
    public boolean visitVersionProperty(VersionProperty versionProperty) { return true; }
    public boolean visitDataProperty(DataProperty dataProperty) { return true; }
    public boolean visitDerivedProperty(DerivedProperty derivedProperty) { return true; }
    public boolean visitConstraint(Constraint constraint) { return true; }
    public boolean visitMethod(Method method) { return true; }
    public boolean visitCriteriaFilter(CriteriaFilter criteriaFilter) { return true; }
    public boolean visitPassthroughFilter(PassthroughFilter passthroughFilter) { return true; }
    public boolean visitVariant(Variant variant) { return true; }
    public boolean visitVariantCase(VariantCase variantCase) { return true; }
    public boolean visitVariantDefault(VariantDefault variantDefault) { return true; }
    public boolean visitService(Service service) { return true; }
    public boolean visitFunction(Function function) { return true; }
    public boolean visitStyle(Style style) { return true; }
    public boolean visitLocalizeableStyleMessage(LocalizeableStyleMessage message) { return true; }
    public boolean visitValidation(Validation validation) { return true; }
    public boolean visitMask(Mask mask) { return true; }
}
