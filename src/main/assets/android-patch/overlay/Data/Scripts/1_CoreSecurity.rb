# Placeholder: stands in for the game's Android keyboard script 1_CoreSecurity.rb.
