# Placeholder: stands in for the game's Android keyboard script 03_parse.rb.
