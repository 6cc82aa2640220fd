package com.intel.context;

import android.content.Context;

import com.intel.context.item.Item;
import com.intel.context.rules.action.IRuleAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Intel Context SDK's rule, which can't be had here. The rule text names a context
 * type (e.g. "BATTERY" or a custom urn); an active rule comes true, running its actions, each time
 * Sensing delivers an item of that type.
 */
public class Rule {
	private static final List<Rule> sActive = new ArrayList<Rule>();

	private final String mName;
	private final String mDescription;
	private final String mRule;
	private final List<IRuleAction> mOnTrue;

	public Rule(String theName, String theDescription, String theRule, List<IRuleAction> theOnTrue) {
		mName = theName;
		mDescription = theDescription;
		mRule = theRule;
		mOnTrue = theOnTrue;
	}

	public void activate(boolean theActive) {
		synchronized (sActive) {
			sActive.remove(this);
			if (theActive)
				sActive.add(this);
		}
	}

	public void deactivate() {
		activate(false);
	}

	static void onItem(Context theContext, Item theItem) {
		List<Rule> aTrue = new ArrayList<Rule>();
		synchronized (sActive) {
			for (Rule aRule : sActive)
				if (aRule.mRule.equals(theItem.getContextType()))
					aTrue.add(aRule);
		}
		for (Rule aRule : aTrue)
			for (IRuleAction aAction : aRule.mOnTrue)
				aAction.execute(theContext);
	}
}
