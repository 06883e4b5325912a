// Stand-in for the IAB OM SDK's service script, which VASTPlayer hands to the OM SDK stand-in (stubs/com/iab/omid): nothing runs it.
