# Placeholder: stands in for the game's Android keyboard script 00_core.rb.
