package com.valrabex.cssengine.style;

import com.valrabex.cssengine.CSSStyleBlock;

import java.util.HashMap;
import java.util.Map;

/**
 * One selector with its attribute blocks, one block per state.
 */
public class Qualifier {
    public final CSSQualifierIdentifier identifier;
    /**
     * Keyed by state name, such as "default" or "active".
     */
    private final Map<String, CSSStyleBlock> stateBlocks = new HashMap<String, CSSStyleBlock>();

    /**
     * The name is a selector such as "Type", ".class" or "#id"; a ":state" suffix is not part of
     * the identifier.
     */
    public Qualifier(String name) {
        // The state suffix is dropped, so ".a:active" and ".a" identify the same selector.
        this.identifier = CSSQualifierParams.parse(name).identifier;
    }

    /**
     * The copy has blocks of its own, so inheriting into it leaves q unchanged.
     */
    public Qualifier(Qualifier q) {
        this.identifier = new CSSQualifierIdentifier(q.identifier);
        // inherit goes through addAttributes, which makes new blocks, so the copy never shares q's
        // blocks.
        inherit(q);
    }

    /**
     * Adds q's attributes to this qualifier's, state by state; a null q is ignored.
     */
    public void inherit(Qualifier q) {
        if (q == null) {
            return;
        }
        for (Map.Entry<String, CSSStyleBlock> entry : q.stateBlocks.entrySet()) {
            addAttributes(entry.getKey(), entry.getValue());
        }
    }

    public void addAttributes(String state, CSSStyleBlock block) {
        CSSStyleBlock presentBlock = this.stateBlocks.get(state);
        if (presentBlock == null) {
            // A new block is made rather than storing the given one, so later merges into this
            // qualifier never alter the source block.
            presentBlock = new CSSStyleBlock();
            this.stateBlocks.put(state, presentBlock);
        }
        presentBlock.addAttributesFromBlock(block);
    }

    /**
     * Background modifiers are set up before the block's attributes go to the style, so the
     * background copied into the style carries its size and position.
     */
    public void fillStyle(CSSStyle style) {
        // This is HashMap order, so the order in which states are applied to the style is not
        // fixed.
        for (Map.Entry<String, CSSStyleBlock> entry : this.stateBlocks.entrySet()) {
            entry.getValue().setupBackground();
            entry.getValue().apply(entry.getKey(), style);
        }
    }
}
