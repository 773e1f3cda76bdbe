/*
 * Holds one row of a linear system: an optional key variable, a constant and sparse coefficients
 * stored in RowVariables, read as key = constant + terms, or 0 = constant + terms when there is no
 * key. Factory methods add the coefficients of a layout relation, such as equality, inequality
 * with slack and surplus, centering, ratio or interpolation. Each factory method returns this so
 * calls can be chained. Solving goes through pivot, which makes one variable the key by dividing
 * the row by its coefficient. reduceFromSystem picks that variable through RowVariables. Rows are
 * reused: clear and reset empty them, and initFromRow copies another row's coefficients.
 */
package solver;

public class SolverRow implements LinearSystem.Row {

    /**
     * RowVariables receives this row in its constructor so it can refer back to it.
     */
    public final RowVariables variables;
    /**
     * Null until initWithKey or pivot sets it. describe prints it as 0 when null.
     */
    SolverVariable key = null;
     /**
      * pivot divides it by the pivot amount, and makePositive negates it together with the
      * coefficients.
      */
     float constantValue = 0;
     boolean used = false;
     /**
      * Set by initWithKey, and by reduceFromSystem when no terms are left. reset clears it, but
      * clear does not.
      */
     boolean isNew = false;

    public SolverRow(Cache cache) {

        variables = new RowVariables(this, cache);

    }

    /**
     * Also writes value into the key's computedValue, so the row reads key = value with no terms.
     */
    SolverRow initWithKey(SolverVariable key, int value) {
        this.key = key;
        this.key.computedValue = value;
        this.constantValue = value;
        this.isNew = true;
        return this;
    }

    /**
     * Adds one coefficient and leaves the key and the constant unchanged.
     */
    SolverRow initWithVariable(SolverVariable variable, int value) {

        this.variables.put(variable, value);
        return this;
    }

    @Override
    public void clear() {
        // Unlike reset, isNew keeps its value.
        variables.clear();
        key = null;
        constantValue = 0;
    }

    @Override
    public void addError(SolverVariable error) {
        // Each strength level weighs 1000 times the one below it, for example strength 3 gives
        // 1,000,000. Any strength outside 1 to 5 gets weight 1.
        float value;
        if (error.strength == 1) {
            value = 1;
        } else if (error.strength == 2) {
            value = 1000;
        } else if (error.strength == 3) {
            value = 1000000;
        } else if (error.strength == 4) {
            value = 1000000000;
        } else if (error.strength == 5) {
            value = 1000000000000L;
        } else {
            value = 1;
        }

        variables.put(error, value);

    }

    /**
     * Copies only the coefficients: the key becomes null, and constantValue keeps this row's own
     * value rather than the source's. An argument that is not a SolverRow leaves this row
     * unchanged.
     */
    @Override
    public void initFromRow(LinearSystem.Row row) {
        if (row instanceof SolverRow) {
            SolverRow copy = (SolverRow) row;
            key = null;
            variables.clear();
            for (int i = 0; i < copy.variables.currentSize; i++) {
                SolverVariable v = copy.variables.getVariable(i);
                float value = copy.variables.getVariableValue(i);
                variables.add(v, value, true);
            }
        }
    }

    /**
     * The two error variables get opposite signs, so the row can move in either direction by their
     * difference.
     */
    public SolverRow createErrorRow(LinearSystem system, int strength) {
        variables.put(system.createErrorVariable(strength, "ep"), 1);
        variables.put(system.createErrorVariable(strength, "em"), -1);
        return this;
    }

    /**
     * Gives 0 = -a + b + ratio*c - ratio*d. For example, ratio 2 means b - a = 2(d - c).
     */
    public SolverRow createRowDimensionRatio(SolverVariable a, SolverVariable b,
                                                SolverVariable c, SolverVariable d, float ratio) {
        variables.put(a, -1);
        variables.put(b, 1);

        variables.put(c, ratio);
        variables.put(d, -ratio);

        return this;
    }

    /**
     * Gives 0 = -dimension + (a1 + b1)/2 - (variableA + variableB)/2. The midpoint of a1 and b1
     * then lies dimension beyond the midpoint of variableA and variableB.
     */
    public SolverRow createRowCenter(SolverVariable variableA,
                                                SolverVariable variableB,
                                                SolverVariable a1,
                                                SolverVariable b1,
                                                float dimension) {
        variables.put(a1, .5f);
        variables.put(b1, .5f);

        variables.put(variableA, -.5f);
        variables.put(variableB, -.5f);

        this.constantValue = -dimension;

        return this;
    }

     /**
      * Bias weights the A-B gap against the C-D gap. Bias <= 0 uses only A and B, and bias >= 1
      * uses only C and D. For example, bias 0.25 with marginA 10 and marginB 20 gives coefficients
      * 0.75, -0.75, -0.25 and 0.25, and constant -7.5 + 5 = -2.5.
      */
     SolverRow createRowCentering(SolverVariable variableA,
                                                   SolverVariable variableB,
                                                   int marginA,
                                                   float bias,
                                                   SolverVariable variableC,
                                                   SolverVariable variableD,
                                                   int marginB) {
        if (variableB == variableC) {
            // shared middle variable: A + D - 2B
            variables.put(variableA, 1);
            variables.put(variableD, 1);
            variables.put(variableB, -2);
            return this;
        }
        // This is the relation the general branch gives at bias 0.5, multiplied by 2 so the
        // coefficients are ±1 and the margins are unscaled.
        if (bias == 0.5f) {
            variables.put(variableA, 1);
            variables.put(variableB, -1);
            variables.put(variableC, -1);
            variables.put(variableD, 1);
            // When neither margin is positive, constantValue keeps whatever it held before.
            if (marginA > 0 || marginB > 0) {
                constantValue = -marginA + marginB;
            }
        } else if (bias <= 0f) {
            variables.put(variableA, -1);
            variables.put(variableB, 1);
            constantValue = marginA;
        } else if (bias >= 1) {
            variables.put(variableC, -1);
            variables.put(variableD, 1);
            constantValue = marginB;
        } else {
            variables.put(variableA, (1 - bias) * 1);
            variables.put(variableB, (1 - bias) * -1);
            variables.put(variableC, -bias * 1);
            variables.put(variableD, bias * 1);
            if (marginA > 0 || marginB > 0) {
                constantValue = -marginA * (1 - bias) + marginB * bias;
            }
        }
        return this;
    }

    SolverRow createRowInterpolation(SolverVariable variable, SolverVariable from,
                                                     SolverVariable to, float fraction) {
        // Coefficients: -1 for variable, 1 - fraction for from, fraction for to
        variables.put(variable, -1);
        // For example, fraction 0.25 gives 0 = -variable + 0.75 from + 0.25 to, putting variable a
        // quarter of the way from from to to.
        variables.put(from, 1 - fraction);
        variables.put(to, fraction);
        return this;
    }

    public SolverRow createRowGreaterThan(SolverVariable variable,
                                                     SolverVariable slack, int value) {
        // Both sign branches give variable = value + slack. A negative value negates the whole row
        // so the constant stays positive: value -5 gives 0 = 5 + variable - slack. A value of 0
        // leaves constantValue untouched.
        int sign = 0;
        if (value != 0) {
            if (value < 0) {
                value *= -1;
                sign = 1;
            }
            this.constantValue = value;
        }
        if (sign == 0) {
            variables.put(variable, -1);
            variables.put(slack, 1);
        } else {
            variables.put(variable, 1);
            variables.put(slack, -1);
        }

        return this;
    }

    public SolverRow createRowLowerThan(SolverVariable variable,
                                                   SolverVariable slack, SolverVariable surplus, int value) {
        // Same sign handling as createRowGreaterThan. Both branches give variable = value + slack
        // + surplus.
        int sign = 0;
        if (value != 0) {
            if (value < 0) {
                value *= -1;
                sign = 1;
            }
            this.constantValue = value;
        }

        if (sign == 0) {
            variables.put(variable, -1);
            variables.put(slack, 1);
            variables.put(surplus, 1);
        } else {
            variables.put(variable, 1);
            variables.put(slack, -1);
            variables.put(surplus, -1);
        }

        return this;
    }



    public SolverRow createRowLowerOrEqual(SolverVariable variable,
                                                      SolverVariable slack, SolverVariable surplus, int value) {
        // Same sign handling again. Both branches give variable = value + slack - surplus, with
        // surplus subtracted.
        int sign = 0;
        if (value != 0) {
            if (value < 0) {
                value *= -1;
                sign = 1;
            }
            this.constantValue = value;
        }

        if (sign == 0) {
            variables.put(variable, -1);
            variables.put(slack, 1);
            variables.put(surplus, -1);
        } else {
            variables.put(variable, 1);
            variables.put(slack, -1);
            variables.put(surplus, 1);
        }

        return this;
    }

    /**
     * The constant is kept non-negative by choosing the sign of the coefficient: 7 gives 0 = 7 -
     * A, and -3 gives 0 = 3 + A. Both mean A equals value.
     */
    public SolverRow createRowEquals(SolverVariable variableA, int value) {
        if (value < 0) {
            this.constantValue = value * -1;
            variables.put(variableA, 1);
        } else {
            this.constantValue = value;
            variables.put(variableA, -1);
        }
        return this;
    }


    public SolverRow createRowRatio(float strength, float range, float wantedRatio,
            SolverVariable a, SolverVariable b, SolverVariable c, SolverVariable d) {
        // Unlike the other factories, this one resets the constant explicitly.
        constantValue = 0;
        if ((range == 0) || (strength == wantedRatio)) {
            variables.put(a, 1);
            variables.put(b, -1);
            variables.put(d, 1);
            variables.put(c, -1);
        } else if (strength == 0) {
            variables.put(a, 1);
            variables.put(b, -1);
        } else if (wantedRatio == 0) {
            variables.put(c, 1);
            variables.put(d, -1);
        } else {
            // equals strength / wantedRatio
            float inertiaRatio = (strength / range) / (wantedRatio / range);
            variables.put(a, 1);
            variables.put(b, -1);
            variables.put(d, inertiaRatio);
            variables.put(c, -inertiaRatio);
        }

        return this;
    }

    SolverVariable findVariable(SolverVariable avoid) {
        // This method and pickPivot below both delegate to RowVariables.pickPivot. Each passes its
        // own kind of exclusion, a single variable here or a flag array there, and null for the
        // other.
        return variables.pickPivot(null, avoid);
    }

    @Override
    public SolverVariable pickPivot(LinearSystem system, boolean[] avoid) {
        return variables.pickPivot(avoid, null);
    }

    boolean hasVariable(SolverVariable v) {
        return variables.contains(v);
    }

    // Solves the row for v, making it the key.
    void pivot(SolverVariable v) {
        // The old key moves back into the terms with coefficient -1, so key = c + terms becomes 0
        // = c + terms - key.
        if (key != null) {
            variables.put(key, -1);
            key = null;
        }

        // From 0 = c + k·v + rest, v = -(c + rest)/k, so the row is divided by -k. For example, k
        // = -2 and c = 6 give amount 2 and a new constant of 3.
        float amount = variables.remove(v, true) * -1;
        key = v;
        // With an amount of 1 the row is already in solved form, so no division is needed.
        if (amount == 1) {
            return;
        }
        constantValue = constantValue / amount;
        variables.divideByAmount(amount);
    }

    public void reset() {
        key = null;
        variables.clear();
        constantValue = 0;
        isNew = false;
    }

    @Override
    public SolverVariable getKey() {
        return this.key;
    }

    public boolean isEmpty() {
        // isNew and used play no part in whether a row counts as empty.
        return (key == null) && (constantValue == 0) && (variables.currentSize == 0);
    }

    /**
     * Pivot the row on the system's candidate variable
     * @param system the system we operate in
     * @return true if no candidate was found
     */
    boolean reduceFromSystem(LinearSystem system) {
        SolverVariable pivot = variables.getPivotCandidate(system);
        if (pivot != null) {
            pivot(pivot);
        }
        // This line only sets isNew; it never clears it.
        if (variables.currentSize == 0) {
            isNew = true;
        }

        return (pivot == null);
    }

    void makePositive() {
        // Rows with a constant of zero or more are left as they are. A negative constant is
        // negated, and normalize is called on the coefficients.
        if (constantValue < 0) {
            constantValue *= -1;
            variables.normalize();
        }
    }

    boolean isCandidate() {
        if (key == null) {
            return false;
        }
        // Needs a key. An unrestricted key qualifies with any constant, and any other key
        // qualifies only with a constant of zero or more.
        return (key.variableType == SolverVariable.VariableType.UNRESTRICTED) || !(constantValue < 0);
    }

    /**
     * Zero or null coefficients are skipped, coefficient 1 is not printed, and 0.0 is written when
     * nothing follows the '='. For example, key x, constant 5, and terms 2y and -z give "x = 5.0 +
     * 2.0 y - z".
     */
    String describe() {
        String s = "";
        if (key == null) {
            s += "0";
        } else {
            s += key;
        }
        s += " = ";

        boolean addedVariable = false;
        if (constantValue != 0) {
            s += constantValue;
            addedVariable = true;
        }

        int count = variables.currentSize;
        for (int i = 0; i < count; i++) {
            SolverVariable v = variables.getVariable(i);
            if (v == null) {
                continue;
            }
            float amount = variables.getVariableValue(i);
            if (amount == 0) {
                continue;
            }
            String name = v.toString();
            // The first printed item takes a leading "- " only when negative, and never a "+".
            if (!addedVariable) {
                if (amount < 0) {
                    s += "- ";
                    amount *= -1;
                }
            } else {
                if (amount > 0) {
                    s += " + ";
                } else {
                    s += " - ";
                    amount *= -1;
                }
            }
            if (amount == 1) {
                s += name;
            } else {
                s += amount + " " + name;
            }
            addedVariable = true;
        }

        if (!addedVariable) {
            s += "0.0";
        }

        return s;
    }

    @Override
    public String toString() {
        return describe();
    }
}
