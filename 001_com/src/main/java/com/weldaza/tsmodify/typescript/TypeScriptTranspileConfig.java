/*
 * Holds the transpiler settings as an immutable value that can only be built through the nested
 * builder. The builder starts from defaults, each setter changes the builder and returns it for
 * chaining, and build copies every field into a new config. toBuilder goes the other way: it
 * copies a config back into a builder, so a variant can be derived while the preset stays
 * unchanged. The four object-typed settings other than transformTarget reject null when set, so
 * transformTarget is the only setting a built config can hold as null.
 */
package com.weldaza.tsmodify.typescript;

import com.caoccao.javet.swc4j.enums.Swc4jEsVersion;
import com.caoccao.javet.swc4j.enums.Swc4jModuleKind;
import com.caoccao.javet.swc4j.enums.Swc4jParseMode;
import com.caoccao.javet.swc4j.enums.Swc4jSourceMapOption;
import com.caoccao.javet.swc4j.options.Swc4jDecoratorsTranspileOption;

/**
 * Compiler settings for TS Modify's SWC transpilation.
 *
 * The {@link #KUBEJS} profile targets ES5, lowers runtime syntax, strips static module syntax and isolates
 * top-level names. The {@link #PROJECT} profile keeps module syntax and top-level names, rewrites TypeScript module
 * specifiers and copies non-TypeScript files.
 */
public final class TypeScriptTranspileConfig {
    /**
     * Sets every flag explicitly except decorators, which keeps the builder default of the legacy
     * TypeScript decorator option.
     */
    public static final TypeScriptTranspileConfig KUBEJS = builder()
            .parseMode(Swc4jParseMode.Module)
            .moduleKind(Swc4jModuleKind.Esm)
            .sourceMap(Swc4jSourceMapOption.None)
            .keepComments(true)
            .stripStaticModuleSyntax(true)
            .rewriteTypeScriptModuleSpecifiers(false)
            .transformTarget(Swc4jEsVersion.ES5)
            .lowerRuntimeSyntax(true)
            .guardAutomaticSemicolonHazards(true)
            .isolateTopLevelNames(true)
            .legacyFallback(false)
            .copyNonTypeScriptFiles(false)
            .failFast(true)
            .build();

    /**
     * Leaves transformTarget, lowerRuntimeSyntax, guardAutomaticSemicolonHazards and decorators
     * unset, so they take the builder defaults: null, false, false and the legacy TypeScript
     * option. Every value given here also equals its builder default, so this profile matches a
     * plain builder().build().
     */
    public static final TypeScriptTranspileConfig PROJECT = builder()
            .parseMode(Swc4jParseMode.Module)
            .moduleKind(Swc4jModuleKind.Esm)
            .sourceMap(Swc4jSourceMapOption.None)
            .keepComments(true)
            .stripStaticModuleSyntax(false)
            .rewriteTypeScriptModuleSpecifiers(true)
            .isolateTopLevelNames(false)
            .legacyFallback(false)
            .copyNonTypeScriptFiles(true)
            .failFast(true)
            .build();

    /**
     * These fields match the builder fields one to one. A new setting needs a field here, a copy
     * in the constructor, a builder field, a line in the builder copy constructor, a setter and an
     * accessor.
     */
    private final Swc4jParseMode parseMode;
    private final Swc4jModuleKind moduleKind;
    private final Swc4jSourceMapOption sourceMap;
    /**
     * Never null in a built config, because the default is non-null and the setter rejects null.
     */
    private final Swc4jDecoratorsTranspileOption decorators;
    private final Swc4jEsVersion transformTarget;
    private final boolean keepComments;
    private final boolean stripStaticModuleSyntax;
    private final boolean rewriteTypeScriptModuleSpecifiers;
    private final boolean lowerRuntimeSyntax;
    private final boolean guardAutomaticSemicolonHazards;
    private final boolean isolateTopLevelNames;
    private final boolean legacyFallback;
    private final boolean copyNonTypeScriptFiles;
    private final boolean failFast;

    /**
     * Reads the builder's private fields directly. Later setter calls on the same builder reassign
     * only the builder's fields, so they do not change configs that were already built.
     */
    private TypeScriptTranspileConfig(Builder builder) {
        this.parseMode = builder.parseMode;
        this.moduleKind = builder.moduleKind;
        this.sourceMap = builder.sourceMap;
        this.decorators = builder.decorators;
        this.transformTarget = builder.transformTarget;
        this.keepComments = builder.keepComments;
        this.stripStaticModuleSyntax = builder.stripStaticModuleSyntax;
        this.rewriteTypeScriptModuleSpecifiers = builder.rewriteTypeScriptModuleSpecifiers;
        this.lowerRuntimeSyntax = builder.lowerRuntimeSyntax;
        this.guardAutomaticSemicolonHazards = builder.guardAutomaticSemicolonHazards;
        this.isolateTopLevelNames = builder.isolateTopLevelNames;
        this.legacyFallback = builder.legacyFallback;
        this.copyNonTypeScriptFiles = builder.copyNonTypeScriptFiles;
        this.failFast = builder.failFast;
    }

    /**
     * Returns a builder holding the defaults listed in Builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * For example, KUBEJS.toBuilder().failFast(false).build() returns a new config with only that
     * flag changed, and KUBEJS keeps failFast true.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    public Swc4jParseMode parseMode() { return parseMode; }
    public Swc4jModuleKind moduleKind() { return moduleKind; }
    public Swc4jSourceMapOption sourceMap() { return sourceMap; }
    public Swc4jDecoratorsTranspileOption decorators() { return decorators; }

    /**
     * Target ES level, or {@code null} when none is set.
     */
    public Swc4jEsVersion transformTarget() { return transformTarget; }

    public boolean keepComments() { return keepComments; }
    public boolean stripStaticModuleSyntax() { return stripStaticModuleSyntax; }
    public boolean rewriteTypeScriptModuleSpecifiers() { return rewriteTypeScriptModuleSpecifiers; }
    public boolean lowerRuntimeSyntax() { return lowerRuntimeSyntax; }
    public boolean guardAutomaticSemicolonHazards() { return guardAutomaticSemicolonHazards; }
    public boolean isolateTopLevelNames() { return isolateTopLevelNames; }
    public boolean legacyFallback() { return legacyFallback; }
    public boolean copyNonTypeScriptFiles() { return copyNonTypeScriptFiles; }
    public boolean failFast() { return failFast; }

    public static final class Builder {
        /**
         * These initial values are the defaults for any setting that a caller never sets.
         */
        private Swc4jParseMode parseMode = Swc4jParseMode.Module;
        private Swc4jModuleKind moduleKind = Swc4jModuleKind.Esm;
        private Swc4jSourceMapOption sourceMap = Swc4jSourceMapOption.None;
        private Swc4jDecoratorsTranspileOption decorators = Swc4jDecoratorsTranspileOption.LegacyTypeScript();
        /**
         * With no target set, transformTarget() returns null.
         */
        private Swc4jEsVersion transformTarget = null;
        private boolean keepComments = true;
        private boolean stripStaticModuleSyntax = false;
        private boolean rewriteTypeScriptModuleSpecifiers = true;
        private boolean lowerRuntimeSyntax = false;
        private boolean guardAutomaticSemicolonHazards = false;
        private boolean isolateTopLevelNames = false;
        private boolean legacyFallback = false;
        private boolean copyNonTypeScriptFiles = true;
        private boolean failFast = true;

        private Builder() {
        }

        /**
         * Every field must be copied here; a field left out would quietly fall back to its default
         * in any config derived through toBuilder.
         */
        private Builder(TypeScriptTranspileConfig config) {
            this.parseMode = config.parseMode;
            this.moduleKind = config.moduleKind;
            this.sourceMap = config.sourceMap;
            this.decorators = config.decorators;
            this.transformTarget = config.transformTarget;
            this.keepComments = config.keepComments;
            this.stripStaticModuleSyntax = config.stripStaticModuleSyntax;
            this.rewriteTypeScriptModuleSpecifiers = config.rewriteTypeScriptModuleSpecifiers;
            this.lowerRuntimeSyntax = config.lowerRuntimeSyntax;
            this.guardAutomaticSemicolonHazards = config.guardAutomaticSemicolonHazards;
            this.isolateTopLevelNames = config.isolateTopLevelNames;
            this.legacyFallback = config.legacyFallback;
            this.copyNonTypeScriptFiles = config.copyNonTypeScriptFiles;
            this.failFast = config.failFast;
        }

        /**
         * Rejects null right away, so a bad value fails while the config is assembled rather than
         * later when it is used.
         */
        public Builder parseMode(Swc4jParseMode value) {
            this.parseMode = requireNonNull(value, "parseMode");
            return this;
        }

        public Builder moduleKind(Swc4jModuleKind value) {
            this.moduleKind = requireNonNull(value, "moduleKind");
            return this;
        }

        public Builder sourceMap(Swc4jSourceMapOption value) {
            this.sourceMap = requireNonNull(value, "sourceMap");
            return this;
        }

        public Builder decorators(Swc4jDecoratorsTranspileOption value) {
            this.decorators = requireNonNull(value, "decorators");
            return this;
        }

        /**
         * Unlike the other object setters, this one accepts null, which clears any previously set
         * target.
         */
        public Builder transformTarget(Swc4jEsVersion value) {
            this.transformTarget = value;
            return this;
        }

        public Builder keepComments(boolean value) {
            this.keepComments = value;
            return this;
        }

        public Builder stripStaticModuleSyntax(boolean value) {
            this.stripStaticModuleSyntax = value;
            return this;
        }

        public Builder rewriteTypeScriptModuleSpecifiers(boolean value) {
            this.rewriteTypeScriptModuleSpecifiers = value;
            return this;
        }

        public Builder lowerRuntimeSyntax(boolean value) {
            this.lowerRuntimeSyntax = value;
            return this;
        }

        public Builder guardAutomaticSemicolonHazards(boolean value) {
            this.guardAutomaticSemicolonHazards = value;
            return this;
        }

        public Builder isolateTopLevelNames(boolean value) {
            this.isolateTopLevelNames = value;
            return this;
        }

        public Builder legacyFallback(boolean value) {
            this.legacyFallback = value;
            return this;
        }

        public Builder copyNonTypeScriptFiles(boolean value) {
            this.copyNonTypeScriptFiles = value;
            return this;
        }

        public Builder failFast(boolean value) {
            this.failFast = value;
            return this;
        }

        /**
         * Can be called more than once; each call returns a separate config that reflects the
         * builder's values at that moment.
         */
        public TypeScriptTranspileConfig build() {
            return new TypeScriptTranspileConfig(this);
        }

        /**
         * Throws IllegalArgumentException rather than NullPointerException, with the setting name
         * in the message, for example "parseMode cannot be null".
         */
        private static <T> T requireNonNull(T value, String name) {
            if (value == null) {
                throw new IllegalArgumentException(name + " cannot be null");
            }
            return value;
        }
    }
}
