# Placeholder: stands in for the game's Android keyboard script 12_TAB.rb.
