// Stand-in for the maker's network library: a talk error, as the engine's connection reports it.
package genie.api;

public class TalkError {
}
