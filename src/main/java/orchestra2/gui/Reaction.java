/*
 * Holds one reaction read from a parameter list. Item 0 names the entity the reaction is defined
 * for, item 1 is its log K expression, and the remaining items are coefficient/reactant pairs.
 * linkToEntities turns that list into a name-ordered coefficient map.
 * checkSelectabilityAndRegisterWithEntity then attaches the reaction as the formation reaction of
 * the single reactant that is not selected, storing a factor that rescales the coefficients and
 * log K for that entity. dependsOn, isSelected and toString read coefficients through that factor,
 * and rewriteInComponents expands unselected reactants recursively through their own formation
 * reactions.
 */
package orchestra2.gui;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import orchestra2.kernel.IO;
import orchestra2.kernel.ParameterList;
import orchestra2.kernel.ReadException;
import orchestra2.parser.Parser;
import orchestra2.parser.ParserException;

class Reaction {

    static int decimalDigits = 12, totalDigits = 20;
    String logKExpression = "0";
    Entity formedEntity = null;
    /**
     * Multiplier that turns stored coefficients into coefficients for forming formedEntity; it is
     * reset to -1 on each link and set to -1/coefficient when the reaction is registered.
     */
    double factor = -1;
    Map<String,Entity> allEntities;
    ParameterList parameterlist;
    /**
     * Keyed by entity name, so coefficient lists come out in name order; a coefficient may carry
     * two values, value and value2, written as "a,b".
     */
    Map<String, Coefficient> coefficients = new TreeMap<String,Coefficient>();
    ReactionDatabase rdb;

    Reaction(ParameterList pl, Map<String,Entity> allEntities, ReactionDatabase rdb) {
        this.parameterlist = pl;
        this.allEntities = allEntities;
        this.rdb = rdb;
    }

    void linkToEntities() throws ReadException {
        // Relinking rebuilds everything from the parameter list, so repeated calls do not
        // accumulate coefficients.
        logKExpression = parameterlist.get(1);
        coefficients.clear();
        factor =  - 1;
        Entity r = allEntities.get(parameterlist.get(0));
        // If the defined entity is unknown, linking stops with an empty map, and the next
        // checkSelectabilityAndRegisterWithEntity call tries linking again.
        if (r == null) {
            IO.println("Could not find reactant " + parameterlist.get(0) + " when defining reaction");
            return;
        }
        // The defined entity enters with coefficient -1.
        coefficients.put(parameterlist.get(0), new Coefficient(r,  - 1));
        // Pairs are read as (coefficient, name) from item 2 on; the bound size-1 means a trailing
        // item without a partner is ignored.
        for (int i = 2; i < parameterlist.size() - 1; i += 2) {
            if (allEntities.get(parameterlist.get(i + 1)) == null) {
                IO.println("Reactant " + parameterlist.get(i + 1) + " in reaction:" + parameterlist
                         + " was automatically defined as species..");
                // Unknown reactant names are created as species and put into the shared entity
                // map, with a charge derived from the name by Species.charge.
                allEntities.put(parameterlist.get(i + 1), new Species(parameterlist.get(i + 1), Species.charge(parameterlist.get(i + 1)), rdb.phases));
            }
            // A reactant listed twice has both of its values summed into the existing coefficient.
            if (coefficients.containsKey(parameterlist.get(i + 1))) {
                Coefficient cf = coefficients.get(parameterlist.get(i + 1));
                cf.value += getMAValue(parameterlist.get(i));
                cf.value2 += getMBValue(parameterlist.get(i));
                IO.println("Reaction " + parameterlist.get(0) + "contains reactant " + parameterlist.get(i + 1) + " more than once!");
            }
            else {
                coefficients.put(parameterlist.get(i + 1), new Coefficient(allEntities.get(parameterlist.get(i + 1)), getMAValue(parameterlist.get(i)), getMBValue(parameterlist.get(i))));
            }
        }
        if (coefficients.size() < 1) {
            IO.showMessage("Something wrong with this reaction definition: " + parameterlist);
        }
    }

    /**
     * Returns the part before the comma of an "a,b" coefficient, or the whole number when there is
     * no comma: "2,3" gives 2 here and 3 from getMBValue, while "2" gives 2 from both. Non-numeric
     * text throws NumberFormatException.
     */
    double getMAValue(final String svalue) {
        if (svalue.contains(",")) {
            return Double.parseDouble(svalue.substring(0, svalue.indexOf(",")));
        }
        return Double.parseDouble(svalue);
    }

    double getMBValue(final String svalue) {
        if (svalue.contains(",")) {
            return Double.parseDouble(svalue.substring(svalue.indexOf(",") + 1));
        }
        return Double.parseDouble(svalue);
    }

    List<Coefficient> getCoefficientList() {
        // Leaves out the formed entity, so the list holds the reactants it is formed from; before
        // registration formedEntity is null and every coefficient is returned.
        return coefficients.values().stream().filter((x) -> x.reactant!=formedEntity).collect(Collectors.toList());
    }

    boolean checkSelectabilityAndRegisterWithEntity(ReactionDatabase rdb) {
        // registers the reaction with the entity for which it can be used, if at all possible
        // returns true if the state of selectability has changed - need to repaint  and readjust all affected entities

        try {
            // An empty map means the reaction was never linked or linking failed, so linking is
            // retried; any exception, including a bad number, leaves the map empty and the
            // reaction unregistered.
            if (coefficients.isEmpty()) {  // not yet linked
                linkToEntities();
            }
        }
        catch (Exception e){
            IO.showMessage("Something wrong with this reaction definition: " + parameterlist + ": " + e);
            coefficients.clear();
            return false;
        }
        // An existing registration is dropped, and true returned, as soon as any other reactant is
        // unselected or excluded.
        if (formedEntity != null) {
            // entity is already formed
            for (Coefficient c : getCoefficientList()) {
                if (!c.reactant.isSelected() || c.reactant.isExcluded()) {
                    formedEntity.formationReaction = null;
                    formedEntity = null;
                    return true;
                }
            }
            return false;
        }
        else {
            // if all but one component are selected, register this reaction with that component
            int numberOfUnselectedReactants = 0;
            Coefficient lastCoeff = null;
            boolean selected = false;
            // Counts over all coefficients, the defined entity included, and remembers the last
            // unselected one.
            for (Coefficient c : coefficients.values()) {
                if (!c.reactant.isSelected() || c.reactant.isExcluded()) {
                    numberOfUnselectedReactants++;
                    lastCoeff = c;
                }
            }
            // Registers only when exactly one entity is missing and no other reaction has claimed
            // it yet, so the first reaction checked wins.
            if (numberOfUnselectedReactants == 1 && lastCoeff.reactant.formationReaction == null) {
                selected = true;
                lastCoeff.reactant.formationReaction = this;
                // Rescales so the formed entity's coefficient times factor is -1. Example: the
                // defined entity (coefficient -1) gives factor 1 and an unchanged log K; a
                // reactant with coefficient 2 gives factor -0.5 and log K "-0.5* (expr)";
                // coefficient 1 gives factor -1 and "-(expr)".
                factor =  - 1 / (lastCoeff.value);
                logKExpression = parameterlist.get(1);
                // The comparison is rounded to four decimals, so a factor like 0.99999 counts as 1
                // and leaves the expression bare.
                if (Math.round(factor * 10000) ==  - 10000) {
                    logKExpression ="-(" + logKExpression + ")";
                }
                else if (Math.round(factor * 10000) != 10000) {
                    logKExpression = "" + factor + "* (" + logKExpression + ")";
                }
                formedEntity = lastCoeff.reactant;
            }
            return selected;
        }
    }
    
    /**
     * Sums the direct coefficients of c and, for each other reactant, its coefficient times that
     * reactant's own dependsOn(c), so dependence through intermediate formed entities is counted
     * too.
     */
    double dependsOn(Entity c) {
        // returns stoichiometric coefficient of the entity, 0 if it is not involved in the reaction
        double result = 0;
        for (Coefficient cf : getCoefficientList()) {
            if (cf.reactant == c) {
                result += cf.value * factor;
            }
            else result += cf.value * factor * cf.reactant.dependsOn(c);
        }
        return result;
    }

    /**
     * An empty coefficient list counts as usable.
     */
    boolean isSelected() {  // return true if it can be used, i.e all reagents are currently selected
        for (Coefficient cf : getCoefficientList()) {
            if (!cf.reactant.isSelected() || cf.reactant.isExcluded()) {
                return false;
            }
        }
        return true;
    }

    public String toString(String filler) {
        return toString();
    }

    public String toHTMLString() {
        return toString();
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder();
        if (formedEntity != null) {
            try {
                // A purely numeric log K is written unquoted; anything else, such as a temperature
                // expression, is quoted.
                Double.parseDouble(logKExpression.trim());
                buffer.append("@logKreaction(").append(formedEntity.name).append(", ").append(logKExpression.trim());
            }
            catch (NumberFormatException e) {
                buffer = new StringBuilder();
                buffer.append("@logKreaction(").append(formedEntity.name).append(", \"").append(logKExpression).append("\"");
            }
        }
        else {
            // Without a formed entity the line is written commented out, and coefficients are
            // still multiplied by factor, which stays at -1 until registration.
            buffer.append("//@noformedEntity(");
        }
        for (Coefficient c : getCoefficientList()) {
            if (c.isSingle()) {
                buffer.append(", ").append(c.value * factor).append(", ").append(c.reactant.name);
            }
            else {
                // Two-valued coefficients are written as a quoted "a, b" pair.
                buffer.append(", \"").append(c.value * factor).append(", ").append(c.value2 * factor).append("\" , ").append(c.reactant.name);
            }
        }
        buffer.append(")");
        return buffer.toString();
    }

    /**
     * With rewrite off, this only optionally evaluates log K at temperature T. With rewrite on, r
     * must have a formed entity and every unselected reactant must have a formation reaction,
     * since both are dereferenced.
     */
    static Reaction rewriteInComponents(String T, boolean rewrite, boolean evaluate, Reaction r) {
        // returns an equivalent reaction in which every reactant is a component
        if (!rewrite) {
            if (evaluate) {
                r.logKExpression = Double.toString(toValue(r.logKExpression, T));
            }
            return r;
        }
        // logk tracks the numeric value while residualLogkExpression keeps the symbolic form;
        // after each substitution the two are compared, and a message is shown if they differ.
        double logk = toValue(r.logKExpression, T);
        StringBuilder residualLogkExpression = new StringBuilder(r.logKExpression);
        Map<String, Coefficient> reactants = new TreeMap<String,Coefficient>();
        for (Coefficient c : r.getCoefficientList()) {

            if (c.reactant.selected) {
                addCoefficient(new Coefficient(c.reactant, c.value, c.value2), reactants);
            }
            else {
                // Recursion follows the chain of formation reactions until only selected reactants
                // remain.
                Reaction subreaction = rewriteInComponents(T, rewrite, evaluate, c.reactant.formationReaction);
                logk += c.value * toValue(subreaction.logKExpression, T);
                // Terms with a near-zero coefficient or a near-zero sub log K are left out of the
                // expression; coefficients of exactly plus or minus 1 are written without a
                // multiplier.
                if (!(Math.abs(c.value) < 1e-8)
                         && !(Math.abs(toValue(subreaction.logKExpression, T)) < 1e-10)) {
                    if (Math.abs(c.value - 1) < 1e-8) {
                        residualLogkExpression.append("+(" + subreaction.logKExpression + ")");
                    }
                    else if (Math.abs(c.value + 1) < 1e-8) {
                        residualLogkExpression.append("+-(" + subreaction.logKExpression + ")");
                    }
                    else {
                        residualLogkExpression.append("+" + c.value + "*  (" + subreaction.logKExpression + ")");
                    }
                }
                if (logk != toValue(residualLogkExpression.toString(), T)) {
                    IO.showMessage("Error in rewriting reaction logK expression: " + logk + " : " + toValue(residualLogkExpression.toString(), T));
                }
                for (Coefficient c2 : subreaction.getCoefficientList()) {
                    // Sub-reaction coefficients are scaled by the replaced reactant's coefficient
                    // and the sub-reaction's factor; for example, coefficient 2 times
                    // sub-coefficient 1 with factor 1 contributes 2 to that component.
                    addCoefficient(new Coefficient(c2.reactant, c.value * c2.value * subreaction.factor, c.value2 * c2.value2 * subreaction.factor), reactants);
                }
            }

        }

        StringBuilder buffer = new StringBuilder();

        // The combined reaction is written back as parameter-list text and parsed again, so the
        // result goes through the same linking as a reaction read from input.
        buffer.append("( " + r.formedEntity.name + ",  \"" + residualLogkExpression + "\"");
        for (Coefficient cx : reactants.values()) {
            if (cx.isSingle()) {
                buffer.append(", ").append(cx.value).append(",").append(cx.reactant.name);
            }
            else {
        buffer.append(", \"").append(cx.value).append(",").append(cx.value2).append("\",").append(cx.reactant.name);
            }
        }
        buffer.append(")");
        Reaction rx = new Reaction(new ParameterList(buffer.toString()), r.allEntities, r.rdb);
        try {
            rx.linkToEntities();
        }
        catch (ReadException e) {
            //  shouldn't happen
        }
        // The new reaction is not registered with any entity; it copies r's formed entity and
        // factor so its coefficients are read the same way.
        rx.formedEntity = r.formedEntity;
        rx.factor = r.factor;
        if (evaluate) {
            rx.logKExpression = Double.toString(toValue(rx.logKExpression, T));
        }
        return rx;
    }

    /**
     * Merges by reactant name, summing both values and dropping the entry when both fall below
     * 1e-5 (1 plus -1 removes it). A new entry is stored only if either value exceeds 1e-5, and
     * the passed object itself is stored and mutated by later merges.
     */
    static void addCoefficient(Coefficient c, Map<String, Coefficient> coefficients) {
        if (coefficients.containsKey(c.reactant.name)) {
            Coefficient cx = coefficients.get(c.reactant.name);
            cx.value += c.value;
            cx.value2 += c.value2;
            if (Math.abs(cx.value) < 1e-5 && Math.abs(cx.value2) < 1e-5) {
                coefficients.remove(cx.reactant.name);
            }
        }
        else if (Math.abs(c.value) > 1e-5 || Math.abs(c.value2) > 1e-5) {
            coefficients.put(c.reactant.name, c);
        }
    }

    static double toValue(String expression, String T) {
        // an expression that cannot be evaluated here has no value, not 0
        double logk = Double.NaN;
        try {
            // Substitutes the temperature text for every "@T()" before evaluating; for example,
            // "2*@T()" with T "298.15" evaluates "2*298.15".
            logk = Parser.evaluate(expression.replace("@T()", T));
        }
        catch (ParserException e) {
            ;
        }
        return logk;
    }
}
