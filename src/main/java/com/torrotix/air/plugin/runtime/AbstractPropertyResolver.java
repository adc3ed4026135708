package com.torrotix.air.plugin.runtime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * AbstractPropertyResolver is an implementation of a PropertyResolver
 * 
 * The class has 2 methods of resolving property names out to actual values.
 * Using the given expression.  Using direct property mapping or enviroment mapping
 * 
 * Limits
 *  - Loop Limits -> Limit the number of infinite loops identified.
 *  - Length Limits -> Limits the length of the result (source) 
 * 
 */
public abstract class AbstractPropertyResolver implements PropertyResolver {

    static private final Logger log = Logger.getLogger(AbstractPropertyResolver.class);
	 
    /**
     * the expression for a token within the given string ${prop}
     */
    private static final String tokenPatternString = "[$][{]((?:[^\\\\}]++|\\\\[}]|\\\\(?![}]))*)[}]";

    /**
     * A Compiled pattern to search out tokens with in the given strings
     */
    public static final Pattern tokenPattern = Pattern.compile(tokenPatternString, Pattern.MULTILINE | Pattern.DOTALL);
    
    /**
     * The string that prefixes an environment variable
     */
    private static final String ENV_PREFIX_STRING = "env/";
    
    /**
     * The string for the JVM propety defining the length limit test
     */
    static final String LENGTH_LIMIT_KEY = "com.torrotix.air.plugin.runtime.AbstractPropertyResolver.lengthLimit";
    
    /**
     * The string for the JVM property defining the single pass limit per expression
     */
    static final String LOOP_LIMIT_KEY = "com.torrotix.air.plugin.runtime.AbstractPropertyResolver.loopLimit";
    
    /**
     * The size limit for the expression string
     */
    static final int lengthLimit = Integer.valueOf(System.getProperty(LENGTH_LIMIT_KEY, "1000000000").trim());
     
    static {
        // The length limit defaults to 1000000000 characters; a value of zero or below turns the
        // length check off, so nothing is logged then.
        if (log.isDebugEnabled() && lengthLimit > 0) {
            log.debug("Property resolution length limit set: limit=" + lengthLimit);
        }
    }
    
    //property provider
    private final Map<String, String> properties;
    
    /**
     * Holds JVM and shell environment values merged, with shell values winning on duplicate keys.
     */
    private final Map<String, String> environment;
    
    //flag as to resolve the expression as blank if it can't be found (where appropriate)
    private boolean optionalBlankIfNotFound;
    
    
    /**
     * Constructor for AbstractPropertyResolver.  Will resolve undefined properties to blank if found to be optional ${?: ...}
     * 
     * @param propertyProvider
     */
    public AbstractPropertyResolver(PluginPropertyProvider propertyProvider) { 
        // Optional tokens that cannot be found resolve to an empty string.
        this(propertyProvider, true);
    }
    
    /**
     * Constructor for AbstractPropertyResolver that defines how undefined optional properties will be handled (blank or as found)
     * 
     * @param propertyProvider
     */
    public AbstractPropertyResolver(PluginPropertyProvider propertyProvider, boolean optionalBlankIfNotFound) {
        this.properties = propertyProvider.getProperties();
        // With the base getCombinedEnvironment this is a copy built once, so later changes to the
        // provider's environment maps are not seen.
        this.environment = propertyProvider.getCombinedEnvironment();
        this.optionalBlankIfNotFound = optionalBlankIfNotFound;
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.air.plugin.runtime.PropertyResolver#resolve(java.lang.String)
     */
    @Override
    public String resolve(String s) {
    	return resolve(s, false);
    }

    /**
     * A resolve frame is a stack object that tracks to resolution attempts.  It tracks the current string expression and any finds it makes from the expression
     * 
     * It is described as a finder driven stack
     */
    private class ResolveFrame {
		/**
		 * Each frame resolves one string; a nested token that resolves to new text gets a child
		 * frame, whose final text is spliced back into this frame's output.
		 */
		private final String original;
    	private final boolean allProps;
    	private final Matcher matcher;
    	private final StringBuffer sb;
    	private final List<ResolveFrame> toResolve;
    	private final ResolveFrame parent;
		private int loopLimit;
    	
    	/**
    	 * The loop set is per frame, while the recursion set and stack are shared with every
    	 * ancestor, so a token still being resolved higher up is not expanded again.
    	 */
    	private final Set<String> infiniteLoopSet;
		private final Set<String> infiniteRecursionSet;
		private final Deque<String> infiniteRecursionStack;
		
		/**
		 * The current token being resolved as it resolves itself.
		 */
		String currentToken;
		
		/**
		 * The initial token for reference through the resolution pass
		 */
		private String currentTokenBeforeResolution;
		
		/**
		 * The last value used as a replace (in case a token is replaced by another more than once).
		 */
		private String mostRecentReplacement;

		/**
		 * Flag to track if a token was found in the last Matcher run
		 */
		private boolean foundTokenInLastFindTokenCall;

		
		/**
		 * Constructor for a resolve frame.  Takes in the current token and the propagation of allProps
		 * 
		 * @param scriptPart
		 * @param allProps
		 */
		ResolveFrame(ResolveFrame parent, String scriptPart, boolean allProps) {
			currentToken = scriptPart;
			original = scriptPart;
    		this.allProps = allProps;
    		matcher = tokenPattern.matcher(scriptPart);			
    		sb = new StringBuffer();
    		infiniteLoopSet = new HashSet<String>();
    		toResolve = new ArrayList<>();

			this.parent = parent;

    		if (parent != null) {
    			infiniteRecursionStack = parent.infiniteRecursionStack;
    			infiniteRecursionSet = parent.infiniteRecursionSet;
    			
    			// Each nesting level gets one less pass than its parent; once this reaches zero,
    			// the first limit check throws, which bounds the nesting depth.
    			loopLimit = parent.loopLimit - 1;
    		}  else {
    			infiniteRecursionStack = new ArrayDeque<String>();
    			infiniteRecursionSet = new HashSet<String>();
    			
    			// Integer.getInteger falls back to 100 when the property is unset or not an
    			// integer.
    			loopLimit = Integer.getInteger(LOOP_LIMIT_KEY, 100);
    		}
		}
		
		/**
		 * Retrieve the generated child nodes from the resolution pass.
		 * 
		 * @return
		 */
		public List<ResolveFrame> toResolve() {
			// Copy, then clear, so each child frame is handed to the driver only once.
			List<ResolveFrame> toRet = new ArrayList<ResolveFrame>(toResolve);
			toResolve.clear();
			return toRet;
		}

		/**
		 * Loop through the find calls.  Calls on the Matcher to do the reslution.  
		 * Keeps looping until it encounters a "leaf node" (found token - or environment call)
		 * 
		 * Breaks on that "leaf node" to do the simple resolution.  
		 * Finishes a frame when the matcher has no more to "find" (ie find returns false).
		 * 
		 * returns true if the frame processing is complete
		 * 
		 * @return
		 * @throws LoopLimitExceededException, ResolutionLengthLimitExceededException
		 */
		public boolean loop() throws LoopLimitExceededException {
			// Returning false lets the driver run any child frame before this frame continues
			// scanning.
			if (findToken()) {
				resolveCurrentToken();
				
				//break and return to outer controller
				return false;  //special case of immediate token replacement.
			}
			
			return true;  //terminate this frame
		}

		/**
		 * Primary resolution routine for when a token is found and needs processing
		 */
		private void resolveCurrentToken() { 
			currentTokenBeforeResolution = currentToken;
			
			// A token ending in "/allProperties}" switches its child frame into escaping mode.
			boolean isAllPropsRef = currentTokenBeforeResolution.endsWith("/allProperties}");
			preResolveWork(currentTokenBeforeResolution);
			String s = resolveScript(currentToken);
			
			// A lookup counts only if it changed the text; a null or unchanged result leaves the
			// token text in the output literally.
			boolean resolveScriptEffective = s != null && !s.equals(currentTokenBeforeResolution);
			
			if(resolveScriptEffective){
			    currentToken = s;//this is the new current token
			    if (allProps) {
			        // Only the literal text is escaped, so tokens inside the value can still be
			        // matched by the child frame.
			        currentToken = escapeSurroundingLiterals(currentToken);
			    }
			}
			postResolveScript(currentTokenBeforeResolution, currentToken);
						
			// The allProperties child is pushed even when the lookup failed, so that its result is
			// escaped.
			if (isAllPropsRef && !allProps) {
				//propagate the frame to resolve and push it to the list of frames to resolve (this would match 2 way with the actual call stack)
				toResolve.add(new ResolveFrame(this, currentToken, true));
			}
			else if (resolveScriptEffective) { 
				//propagate the frame to resolve and push it to the list of frames for this child (this would match 2 way with the actual call stack)
				toResolve.add(new ResolveFrame(this, currentToken, allProps));
			} else {
				appendReplacement(currentToken);
			}
		}
		
		/**
		 * Tracks the toke replacements and appends data to the StringBuffer
		 */
		private boolean findToken() throws LoopLimitExceededException {
			boolean cont = false;
			
			
			// Child frames finish before this frame runs again, so the previous token is fully
			// resolved: drop it from recursion tracking and report the text actually appended.
			if (foundTokenInLastFindTokenCall) {
				//last loop a calc was made.. need to remove the last item from the set.
				infiniteRecursionSet.remove(infiniteRecursionStack.pop());
				String resolved = currentToken;
				if (mostRecentReplacement != null) {
					resolved = mostRecentReplacement;
				}
				postResolveWork(currentTokenBeforeResolution, resolved);
			}
			
			//a token already being resolved is an endless loop: it is left as it is and the scan goes on
			boolean found = matcher.find();
			while (found && !infiniteRecursionSet.add(matcher.group())) {
				found = matcher.find();
			}
			if (found) {
				//we have a new token to work on.
				checkLimits();

				infiniteRecursionStack.push(matcher.group());
				foundTokenInLastFindTokenCall = true;
				cont = true;
				
				// no replacement here...
				currentToken = matcher.group();
			} else if (foundTokenInLastFindTokenCall) {
				//no new token, but we need to reset for more try
				finishSinglePass();
				//a result seen before is an endless loop and is not processed further
				if (infiniteLoopSet.add(currentToken)) {
					// With a limit of 3, the first two distinct pass results are accepted and the
					// third throws.
					checkLimits();
					foundTokenInLastFindTokenCall = false;						//set so that we don't pop anything, next find call;
					// Rescan the new text from its start.
					matcher.reset(currentToken);
					if (matcher.find()) {
						//we have a new token to work on.
						if (infiniteRecursionSet.add(matcher.group())) {
							infiniteRecursionStack.push(matcher.group());
							foundTokenInLastFindTokenCall = true;
							cont = true;
							
							currentToken = matcher.group();
						}
					}
				}
			}
			
			if (!cont) {
				// No more work here: hand currentToken to the parent. For the root frame,
				// resolve() reads it.
				finishFinalPass();
			}
			
			return cont;
		}

		/**
		 * Loop limit checking
		 * 
		 * @throws LoopLimitExceededException
		 */
		private void checkLimits() throws LoopLimitExceededException {
			if (!withinLimits()) {
				throw new LoopLimitExceededException();
			}
		}

		/**
		 * Loop limit strategy
		 * @return
		 */
		private boolean withinLimits() {
			// Strictly less than, so a limit of zero or below always fails.
			return infiniteLoopSet.size() < loopLimit;
		}
		
		/**
		 * Finish the resolve
		 * - tell the parent that we are done
		 */
		private void finishFinalPass() {
			if (parent != null) {
				parent.childFinished(this);
			}
		}

		/**
		 * takes the result of the child and bubbles it up the stack
		 * 
		 * must be immediate and able to trace down to passed top
		 * 
		 * @param child
		 */
		private void childFinished(ResolveFrame child) {
			// The child's final text replaces the token at the parent's current match position.
			appendReplacement(child.currentToken);
		}

		/**
		 * This is a primary method that deals with appending the resolved token back to the output
		 * String.  Note this method invokes Matcher appendReplacement
		 * 
		 * @param replacement
		 */
		private void appendReplacement(String replacement) {
			// The estimate is sb length plus value length minus the token's length. For
			// example, 10 + 50 - 20 = 40.
			assertValidLength(sb, matcher.group(), replacement);
			mostRecentReplacement = replacement;
			// quoteReplacement keeps '$' and '\' in values literal instead of treating them as
			// group references.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}

		/**
		 * make the passed already processed string the new base for the token parser.
		 * this resets the head of the Matcher.
		 */
		private void finishSinglePass() {
			if (foundTokenInLastFindTokenCall) {
				
				// Copies the text after the last replaced token; without it the rebuilt string
				// would be cut off.
				matcher.appendTail(sb);
			}
			// Cleared so that a replacement from an earlier pass is never reported for a later
			// token.
			mostRecentReplacement = null;
			currentToken = sb.toString();
			sb.setLength(0);
		}
		
		@Override
		public String toString() {
			return original;
		}
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.air.plugin.runtime.PropertyResolver#resolve(java.lang.String, boolean)
     */
    @Override
	public String resolve(String s, boolean allProperties) {
        // Null and empty input are returned unchanged.
        if (s == null || s.length() == 0) {
            return s;
        }
        
        // An explicit stack of frames is used, so deep nesting does not grow the Java call stack.
        Deque<ResolveFrame> toResolve = new ArrayDeque<ResolveFrame>();
        ResolveFrame mainResolve = new ResolveFrame(null, s, allProperties);
        toResolve.push(mainResolve);
        	
        try {
			while (!toResolve.isEmpty()) {
	        	ResolveFrame frame = toResolve.peek();
				// true means the frame is done and has already passed its result to its parent.
				if (frame.loop()) {
					toResolve.pop();
				} else {
					frame.toResolve().forEach(toResolve::push);
				}
	        }
		} catch (LoopLimitExceededException e) {
			// Hitting the loop limit discards all partial work and returns the input unresolved. A
			// length-limit exception is unchecked and reaches the caller.
			mainResolve.currentToken = mainResolve.original;
		}
        return mainResolve.currentToken;
    }

    /**
     * Asserts that the length of the expression string in the stringbuffer (sb) will be valid when
     * the provided token and value is replaced to produce a new string stored in the same StringBuffer
     * 
     * @param sb
     * @param scriptPart
     * @param value
     * @throws ResolutionLengthLimitExceededException if the expression exceeds the length limit
     */
    private void assertValidLength(StringBuffer sb, String scriptPart, String value) {
        // the estimated final length of the field value
        long length = (long) sb.length() + value.length() - scriptPart.length();
        if (log.isTraceEnabled()) {
            log.trace(String.format("Property resolution lengths: source=%d value=%d token=%d limit=%d", 
                    sb.length(), value.length(), scriptPart.length(), lengthLimit));
        }
        // The length is computed as a long so the sum cannot overflow int.
        if (lengthLimit > 0 && length > lengthLimit) {
            throw new ResolutionLengthLimitExceededException(String.format(
                    "property resolution length limit exceeded: length=%d limit=%d token={%s}", length, lengthLimit, scriptPart));
        }
    }

    /**
     * Escapes the literal text around the tokens of the given value, leaving the tokens themselves untouched.
     * 
     * @param s
     * @return
     */
    protected String escapeSurroundingLiterals(String s) {
        Matcher m = tokenPattern.matcher(s);

        // With no tokens, the whole string is literal text.
        if (!m.find()) {
            return escapeAllProps(s);
        }
        else {
            // Rewinds the matcher, because the find above consumed the first match.
            m.reset();

            int cursor = 0;
            // shift of the matcher's positions caused by the escaping done so far
            int offset = 0;
            // The matcher keeps scanning the original string while s grows, so positions are
            // shifted by offset. For example, in "a,b${p:x}" the "a,b" becomes "a\,b", the offset
            // becomes 1 and the cursor becomes 9+1=10.
            while(m.find()) {
                int groupIndex = m.start() + offset;

                String escaped = escapeAllProps(s.substring(cursor, groupIndex));
                s = s.substring(0, cursor) + escaped + s.substring(groupIndex);
                offset += escaped.length() - (groupIndex - cursor);

                cursor = m.end() + offset;
            }

            // Any literal text after the last token is escaped too.
            if (cursor == s.length()) {
                return s;
            } else {
                return s.substring(0, cursor) + escapeAllProps(s.substring(cursor));
            }
        }
    }

    /**
     * Takes a string of all properties and escapes comma's & equals characters to allow for later parsing 
     * @param s
     * @return
     */
    protected static String escapeAllProps(String s) {
        // Backslashes are doubled first, so those added for ',' and '=' are not doubled again. For
        // example, "a=b,c" becomes "a\=b\,c".
        return s
                .replace("\\", "\\\\")
                .replace(",", "\\,")
                .replace("=", "\\=")
                ;
    }

    /**
     * resolveScript looks for the functional prefix for the string ${...} expression
     * 
     * @param s
     * @return
     */
    protected String resolveScript(String s) {
        String result = s;

        if (s != null) {
            // Only a string that is one whole ${...} token is looked up; anything else is returned
            // as given.
            if (s.startsWith("${") && s.endsWith("}")) {

                String propName = cleanPropertyName(getPropertyNameFromExpression(s));

                // For a required prefix, a missing value yields the token itself, so it stays
                // literal in the output.
                if (s.startsWith("${property:") || s.startsWith("${p:")) {
                    result = getProperty(propName);
                    if (result == null) {
                        result = s;
                    }
                }
                else if (s.startsWith("${property?:") || s.startsWith("${p?:")) {
                    result = getProperty(propName);
                    if (result == null) {
                        if (optionalBlankIfNotFound) {
                            result = "";
                        }
                        else {
                            result = s;
                        }
                    }
                }
                else if (s.startsWith("${agent:") || s.startsWith("${a:")) {
                    // Agent prefixes look up the same maps as property prefixes.
                    result = getProperty(propName);
                    if (result == null) {
                        result = s;
                    }
                }
                else if (s.startsWith("${agent?:") || s.startsWith("${a?:") || s.startsWith("${?:")) {
                    // or no prefix
                    result = getProperty(propName);
                    if (result == null) {
                        if (optionalBlankIfNotFound) {
                            result = "";
                        }
                        else {
                            result = s;
                        }
                    }
                    
                }
                else {
                    // or no prefix
                    result = getProperty(propName);
                }
            }
        }

        // Null for an unprefixed name that is not found; the caller then keeps the token text.
        return result;
    }

    /**
     * getProperty returns the first property the PropertyResolver is able to
     * find. This is done in either a mapped or enviroment mapping resolution case.
     * 
     * First in a mapped property is searched for, and if not found and the property name
     * starts with the given environement prefix and an environement look up is done.
     * 
     * @param propName
     * @return  returns null or the resolved property
     */
    protected String getProperty(String propName) {
        // Null and blank names are never looked up.
        if (propName == null) {
            return null;
        }
        propName = propName.trim();
        if (propName.length() == 0) {
            return null;
        }
        // Lookup order is properties, then environment under the full name, then environment with
        // "env/" stripped. For example, "env/HOME" falls back to "HOME".
        String result = this.properties.get(propName);
        if (result == null) {
            result = this.environment.get(propName);
        }
        
        if (result == null && propName.startsWith(ENV_PREFIX_STRING)) {
            propName = propName.substring(ENV_PREFIX_STRING.length());
            result = this.environment.get(propName);
        }

        return result;
    }

    /**
     * getPropertyNameFromexpression returns strips off the prefix, opening curley braces and ending brace 
     * looking for the inner expression of the property expression.
     * 
     * i.e.  ${p:key} -> key;  ${abc} -> abc
     * 
     * @param s
     * @return
     */
    protected String getPropertyNameFromExpression(String s) {
        // Text after the first colon is taken. For example, "${p:a:b}" gives "a:b".
        String dividerString = s.contains(":") ? ":" : "{";
        return s.substring(s.indexOf(dividerString) + 1, s.length() - 1);
    }

    /**
     * Removes the escaped closeing brace characters covered by the escaping backslash
     * 
     * @param propName
     * @return
     */
    protected String cleanPropertyName(String propName) {
        // Turns "\}" into "}". For example, "a\}b" gives "a}b".
        return propName.replaceAll("\\\\[}]","}");
    }
    
    /**
     * Runs before each lookup; throwing here aborts the whole resolution.
     */
    protected void preResolveWork(String unresolveData) {}
    
    /**
     * Runs after each lookup, before any nested resolution.
     */
    protected void postResolveScript(String unresolve, String resolved) {}

    /**
     * Runs once a token's nested resolution has fully finished.
     */
    protected void postResolveWork(String unresolve, String resolved) {}
}
